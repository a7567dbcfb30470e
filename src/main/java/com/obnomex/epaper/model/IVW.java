package com.obnomex.epaper.model;

import android.content.Context;
import android.util.Log;

/**
 * IVW audience measurement. There is no IVW SDK here: the session goes to the Android log.
 */
public class IVW {
    public IVW(Context context) {
        Log.i("IVW", "session started for " + context.getPackageName());
    }
}
