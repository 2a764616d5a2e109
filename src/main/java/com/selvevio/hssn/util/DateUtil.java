/*
 * Factory for date formats fixed to the US locale.
 */
package com.selvevio.hssn.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * A format with US day and month names, so "EEEE MM/dd" reads "Friday 10/02" on any device.
	 */
	public static SimpleDateFormat getSimpleDateFormat(String pattern) {
		// Creates a new instance per call; SimpleDateFormat is not thread-safe, so callers never
		// share one.
		return new SimpleDateFormat(pattern, Locale.US);
	}
}
