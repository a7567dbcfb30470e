package com.obnomex.p4p.tracking;

import android.util.Log;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.List;

/**
 * Tracks the reading time of the issue's articles (PdfMedia items). There is no analytics SDK here: it goes to the
 * Android log.
 */
public class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker
{
	public static final String TAG = "ArticleTimeTracking";

	protected final List<PdfMedia.PdfMediaItem> mArticles;
	protected final int mIssueId;

	public PdfMediaItemArticleTimeTracker(List<PdfMedia.PdfMediaItem> articles, int issueId)
	{
		mArticles = articles;
		mIssueId = issueId;
	}

	@Override
	protected void trackReadingTime(int articleIdx, long millis)
	{
		if (mArticles == null || articleIdx >= mArticles.size())
			return;
		PdfMedia.PdfMediaItem item = mArticles.get(articleIdx);
		Log.i(TAG, "articleRead issue=" + mIssueId + " id=" + item.getId() + " page=" + item.getRawPageIdx() + " seconds=" + millis / 1000);
	}
}
