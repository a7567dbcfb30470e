package com.obnomex.epaper.model;

import android.content.Context;
import android.util.Log;

/**
 * The P4P analytics tracking. There is no analytics SDK here: the session goes to the Android log.
 */
public class P4PAnalyticsTrackingManager {
    public P4PAnalyticsTrackingManager(Context context) {
        Log.i("P4PAnalytics", "session started for " + context.getPackageName());
    }
}
