/*
 * Requests an advert through the app's FeedManager with a max age of -1, so no cached copy is
 * accepted. The download results are passed on to the AdvertisingManager callback, and the
 * cached-copy callback is left empty.
 */
package com.selvevio.hssn.util;

import com.selvevio.hssn.HSSN;

/**
 * Fetches the advert script from the RealMedia ad server; RealMediaAdvertWebView shows it through
 * the raw realmedia_template.
 */
public class RealMediaAdvertisingManager implements AdvertisingManager {

	private static final String ADVERT_URL = "http://ads.example/RealMedia/ads/adstream_jx.ads/hssn/app@Top";

	@Override
	public void advertRequest(final AdvertisingManagerCallback callback) {
		// -1: every advert is a fresh one
		HSSN.getInstance().getFeedManager().getFeed(ADVERT_URL, -1, new FeedManager.FeedRequestCallback() {
			@Override
			public void cachedResponse(String feedData) {
			}

			@Override
			public void feedResponse(DownloadResults<String> results) {
				// Keeps FeedRequestCallback's own handling of the results before they are passed
				// on.
				super.feedResponse(results);
				callback.onPostExecute(results);
			}
		});
	}
}
