/*
 * Stand-in for comScore's Census analytics client, which no package registry serves. It does not
 * report anywhere: it logs the start notice that the app gives it.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class Census {

    private static final String TAG = "Census";

    private static final Census INSTANCE = new Census();

    public static Census getInstance() {
        return INSTANCE;
    }

    /**
     * publisherSecret is ignored here, while comScore's client uses it to report the start.
     */
    public void notifyStart(Context context, String customerId, String publisherSecret) {
        Log.i(TAG, "start of " + context.getPackageName() + " for customer " + customerId);
    }
}
