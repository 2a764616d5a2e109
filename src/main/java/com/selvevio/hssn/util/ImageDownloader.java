/*
 * Loads bitmaps from URLs on a two-thread pool and hands them to ImageViews on the main thread.
 * Every decoded bitmap stays in an unbounded in-memory map keyed by URL, so later requests are
 * served at once. A view's tag holds the latest URL asked for it; a download that finishes after
 * the view was given another URL is still cached but not shown. Failed downloads are logged and
 * not cached, so the next request for that URL tries again.
 */
package com.selvevio.hssn.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads team logos in the background into image views, keeping each logo in memory once
 * fetched.
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	/**
	 * Guarded by synchronizing on the map itself, because pool threads write it while the main
	 * thread reads it.
	 */
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Sets the image at url into the view once it is downloaded. The view remembers the last URL
	 * asked for it, so a list row recycled for another team keeps that team's logo.
	 */
	public void download(final String url, final ImageView imageView) {
		// The tag is set before the cache lookup, so even a cache hit overrides a download still
		// pending for this view's previous URL.
		imageView.setTag(url);
		Bitmap bitmap;
		synchronized (bitmaps) {
			bitmap = bitmaps.get(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap downloaded = fetch(url);
				if (downloaded == null) {
					return;
				}
				synchronized (bitmaps) {
					bitmaps.put(url, downloaded);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// This runs on the main thread, where the tag is also set, so it compares
						// against the view's latest request.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(downloaded);
						}
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				// decodeStream returns null for data it can't decode, and download treats that
				// like a failed fetch.
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to download the image " + url, e);
			return null;
		}
	}
}
