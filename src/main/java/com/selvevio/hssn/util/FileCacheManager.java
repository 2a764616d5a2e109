/*
 * Keeps downloaded feed text on disk in a "feeds" folder under the app's cache directory, naming
 * each file by the hex SHA-1 of its URL so that any URL maps to a fixed-length, valid file name.
 * put writes the text as UTF-8 and overwrites any earlier copy. get judges freshness at read time
 * from the file's last-modified time, so no age is stored. Both methods are synchronized on the
 * instance, so one manager never reads a file it is still writing.
 */
package com.selvevio.hssn.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The on-disk cache of downloaded feeds, one file per URL; a file's age is the time since it was
 * written.
 */
public class FileCacheManager {

	private static final String TAG = "FileCacheManager";

	private final File directory;

	public FileCacheManager(Context context) {
		directory = new File(context.getCacheDir(), "feeds");
		directory.mkdirs();
	}

	/**
	 * @return the cached copy of the URL if it is at most maxAge milliseconds old, else null
	 */
	public synchronized String get(String url, long maxAge) {
		File file = fileFor(url);
		// Example: with a maxAge of 60000 and a file written 90 s ago, 90000 > 60000, so the
		// result is null. A maxAge of -1 treats any copy written in the past as stale.
		if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAge) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.w(TAG, "Failed to read the cached copy of " + url, e);
			return null;
		}
	}

	public synchronized void put(String url, String data) {
		try (FileOutputStream out = new FileOutputStream(fileFor(url))) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "Failed to cache " + url, e);
		}
	}

	private File fileFor(String url) {
		try {
			// SHA-1 always yields 20 bytes, so every name is 40 lowercase hex characters.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				name.append(String.format("%02x", b));
			}
			return new File(directory, name.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
