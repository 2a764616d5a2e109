/*
 * Both request methods hand the work to a three-thread pool. fetch either answers from the file
 * cache, or downloads, caches a 200 body and posts the outcome to the main looper.
 * getFeedIfNotQueuedAlready also keeps the URL in queued until its fetch ends, so repeat requests
 * in the meantime are dropped rather than queued. download turns every outcome, network errors
 * included, into a DownloadResults and switches the app's network indicator on and off around the
 * request.
 */
package com.selvevio.hssn.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvevio.hssn.HSSN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches feeds off the main thread and answers on it: from the file cache when a copy is younger
 * than the request's max age, else from the network (a max age of -1 always downloads).
 */
public class FeedManager {

	private static final String TAG = "FeedManager";

	/**
	 * In milliseconds, used for both connecting and reading.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * At most three fetches run at once; later ones wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * URLs of requests made through getFeedIfNotQueuedAlready that have not been answered yet.
	 */
	private final Set<String> queued = new HashSet<String>();

	/**
	 * No de-duplication: the same URL requested twice is fetched twice.
	 */
	public void getFeed(final String url, final long maxCacheAge, final FeedRequestCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				fetch(url, maxCacheAge, callback);
			}
		});
	}

	/**
	 * Like getFeed, but does nothing while a request for the same URL made here is unanswered.
	 */
	public void getFeedIfNotQueuedAlready(final String url, final long maxCacheAge, final FeedRequestCallback callback) {
		synchronized (queued) {
			// add returns false when the URL is already present, and the dropped request's
			// callback is never called.
			if (!queued.add(url)) {
				return;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					fetch(url, maxCacheAge, callback);
				} finally {
					// Reached even if fetch throws. The URL is removed once the answer is posted,
					// which can be before the callback has run.
					synchronized (queued) {
						queued.remove(url);
					}
				}
			}
		});
	}

	private void fetch(String url, long maxCacheAge, final FeedRequestCallback callback) {
		FileCacheManager cache = HSSN.getInstance().getFileCacheManager();
		// A negative max age skips the cache read, yet a successful download is still stored.
		if (maxCacheAge >= 0) {
			final String cached = cache.get(url, maxCacheAge);
			if (cached != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.cachedResponse(cached);
					}
				});
				// A cache hit answers through cachedResponse only; feedResponse is not called.
				return;
			}
		}
		final DownloadResults<String> results = download(url);
		// Only successful bodies are cached, so a failure never overwrites a cached copy.
		if (results.getStatusCode() == 200) {
			cache.put(url, results.getData());
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.feedResponse(results);
			}
		});
	}

	/**
	 * Downloads the URL; the "Syncing data" indicator shows while it runs.
	 */
	private DownloadResults<String> download(String url) {
		HSSN hssn = HSSN.getInstance();
		hssn.setNetworkIndicator(true);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			String message = connection.getResponseMessage();
			// Other statuses carry no data, and their body is not read.
			if (status != 200) {
				return new DownloadResults<String>(status, message, null);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Bytes are decoded as UTF-8, whatever charset the server declares.
			return new DownloadResults<String>(status, message, new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "Failed to download " + url, e);
			// Any I/O failure, including a timeout or a malformed URL, becomes NETWORK_FAILURE
			// with the exception's message.
			return new DownloadResults<String>(DownloadResults.NETWORK_FAILURE, e.getMessage(), null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Runs on every path, so the indicator is cleared after success, an error status or an
			// exception.
			hssn.setNetworkIndicator(false);
		}
	}

	/**
	 * Answers a feed request on the main thread.
	 */
	public abstract static class FeedRequestCallback {

		/**
		 * A cached copy younger than the request's max age.
		 */
		public abstract void cachedResponse(String feedData);

		/**
		 * The download's outcome. Overrides call super first.
		 */
		public void feedResponse(DownloadResults<String> results) {
			// Only non-200 outcomes are logged; overrides that skip super lose this log line.
			if (results.getStatusCode() != 200) {
				Log.w(TAG, "Feed request failed: " + results.getStatusCode() + " " + results.getStatusMessage());
			}
		}
	}
}
