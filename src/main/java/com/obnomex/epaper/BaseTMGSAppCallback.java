package com.obnomex.epaper;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.tmgs.TMGSAppCallback;
import com.obnomex.p4p.tmgs.TMGSBookmarksIO;

import java.util.Date;

/**
 * The app's answers to the TMGS part; a session lasts while the app is in the foreground (logged).
 */
public class BaseTMGSAppCallback implements TMGSAppCallback {
    private long mSessionStart;
    private final TMGSBookmarksIO mBookmarksIO = new TMGSBookmarksIO();

    @Override
    public void appSessionStarted() {
        mSessionStart = System.currentTimeMillis();
        Log.i("TMGS", "session started");
    }

    @Override
    public void appSessionEnded() {
        Log.i("TMGS", "session ended after " + (System.currentTimeMillis() - mSessionStart) / 1000 + " s");
    }

    @Override
    public Date getMaxSearchDate() {
        return new Date();
    }

    /** the main JSON's parameter "tmgsDateRangeLimit" (days), or null */
    @Override
    public String getSelectableDateRangeLimitParam() {
        AppState state = App.get().getState();
        return state != null && state.getMainJSON() != null ? state.getMainJSON().getParameter("tmgsDateRangeLimit") : null;
    }

    @Override
    public TMGSBookmarksIO getBookmarksIO() {
        return mBookmarksIO;
    }
}
