package com.obnomex.p4p.tracking;

import android.util.Log;

import com.obnomex.p4p.pdfmedia.PdfMedia;

/**
 * Tracks the use of the rich media on PDF pages. There is no analytics SDK here: the events go to the Android log.
 */
public class PdfMediaGestureTracker
{
	public static final String TAG = "PdfMediaTracking";

	/** a media item was opened; inApp: in the app (article, HTML5 box, page link), else in another app */
	public void trackRichMedia(PdfMedia.PdfMediaItem item, boolean inApp)
	{
		Log.i(TAG, "richMedia type=" + item.getType() + " id=" + item.getId() + (inApp ? " in app" : " in another app"));
	}

	/** a gesture on a media item: true if it was tracked (here none is) */
	public boolean trackGesture(PdfMedia.PdfMediaItem item, String gestureEvent)
	{
		return false;
	}
}
