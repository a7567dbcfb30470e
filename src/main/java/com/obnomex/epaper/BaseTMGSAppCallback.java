package com.obnomex.epaper;

import android.util.Log;

import com.obnomex.p4p.tmgs.TMGSAppCallback;

/**
 * The app's answers to the TMGS part; a session lasts while the app is in the foreground (logged).
 */
public class BaseTMGSAppCallback implements TMGSAppCallback {
    private long mSessionStart;

    @Override
    public void appSessionStarted() {
        mSessionStart = System.currentTimeMillis();
        Log.i("TMGS", "session started");
    }

    @Override
    public void appSessionEnded() {
        Log.i("TMGS", "session ended after " + (System.currentTimeMillis() - mSessionStart) / 1000 + " s");
    }
}
