package com.obnomex.p4p.tracking;

import android.util.Log;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

/**
 * Tracks the rich media of the issue open in the reader, and the gestures on its articles.
 */
public class PdfMediaItemArticleGestureTracker extends PdfMediaGestureTracker
{
	protected final int mIssueId;

	public PdfMediaItemArticleGestureTracker(PdfReaderActivity activity)
	{
		mIssueId = activity.getIntent().getIntExtra("PDF_ISSUE_ID", -1);
	}

	@Override
	public boolean trackGesture(PdfMedia.PdfMediaItem item, String gestureEvent)
	{
		if (!(item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson))
			return false;
		Log.i(TAG, "articleGesture issue=" + mIssueId + " id=" + item.getId() + " gesture=" + gestureEvent);
		return true;
	}
}
