/*
 * Contract for fetching adverts, where the callback receives the download outcome with the advert
 * data as a string.
 */
package com.selvevio.hssn.util;

/**
 * Fetches adverts for the advert views.
 */
public interface AdvertisingManager {

	/**
	 * Requests an advert; the callback gets the outcome on the main thread.
	 */
	void advertRequest(AdvertisingManagerCallback callback);

	interface AdvertisingManagerCallback {
		void onPostExecute(DownloadResults<String> downloadResults);
	}
}
