/*
 * Compile-time switches. As static final boolean constants they are copied into the code that
 * reads them, so changing one means recompiling those callers.
 */
package com.selvevio.hssn.util;

/**
 * Build-time switches of the app.
 */
public final class Constants {

	/**
	 * Shows the Submit Score buttons, which open the submit page.
	 */
	public static final boolean SHOW_SUBMIT_BUTTON = true;

	/**
	 * Passed to Omniture's AppMeasurement.debugTracking.
	 */
	public static final boolean OMNITURE_DEBUG_TRACKING = false;

	private Constants() {
	}
}
