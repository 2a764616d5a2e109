/*
 * Stand-in for Omniture's AppMeasurement analytics client, which no package registry serves. It
 * does not report anywhere: track() logs the page and the props that the app set.
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {

    private static final String TAG = "AppMeasurement";

    public String account;
    public String trackingServer;
    public String currencyCode;
    public String pageURL;
    public String prop4;
    public String prop10;
    public String prop20;
    public String prop41;
    public boolean debugTracking;

    /**
     * The Application is ignored here; Omniture's client keeps it for sending its reports.
     */
    public AppMeasurement(Application application) {
    }

    public void track() {
        Log.i(TAG, "page " + pageURL + " to " + trackingServer + " (" + account + ", " + currencyCode
                + ") prop4=" + prop4 + " prop10=" + prop10 + " prop20=" + prop20 + " prop41=" + prop41);
    }
}
