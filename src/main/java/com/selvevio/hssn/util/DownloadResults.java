/*
 * Holder of a download's status code, status message and payload, all set once in the constructor.
 */
package com.selvevio.hssn.util;

/**
 * The outcome of a download: the HTTP status and message, and the data of a successful one.
 * Status 418 stands for a failure to reach the server at all.
 */
public class DownloadResults<T> {

	/**
	 * Used by FeedManager when an IOException stops the download, with the exception's message as
	 * the status message.
	 */
	public static final int NETWORK_FAILURE = 418;

	private final int statusCode;
	private final String statusMessage;
	/**
	 * Null for non-200 results, as FeedManager builds them.
	 */
	private final T data;

	public DownloadResults(int statusCode, String statusMessage, T data) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.data = data;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public T getData() {
		return data;
	}
}
