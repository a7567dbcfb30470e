package com.obnomex.epaper.model;

import android.content.Context;
import android.util.Log;

import com.obnomex.p4p.model.PdfDocument;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Google Analytics tracking. There is no analytics SDK here: screens and events go to the Android log.
 */
public class GA {
    private static final String TAG = "GA";
    private String mUserId;

    public GA(Context context) {
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void trackScreen(String screen) {
        Log.i(TAG, "screen " + screen + (mUserId != null ? " user " + mUserId : ""));
    }

    public void trackEvent(String category, String action, String label, String value) {
        Log.i(TAG, "event " + category + "|" + action + "|" + label + "|" + value);
    }

    /** the document's kind: its group's name */
    public static String getDocumentType(PdfDocument doc) {
        return doc != null && doc.getGroup() != null ? doc.getGroup().getName() : null;
    }

    /** "group|yyyy-MM-dd" */
    public static String getDocumentTrackingLabel(PdfDocument doc) {
        if (doc == null)
            return null;
        return getDocumentType(doc) + "|" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(doc.getReleaseDateFull());
    }
}
