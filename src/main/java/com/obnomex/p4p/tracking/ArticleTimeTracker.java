package com.obnomex.p4p.tracking;

import android.os.SystemClock;

/**
 * Measures how long each article of the article view is read: from startReading until the next article or
 * stopReading.
 */
public abstract class ArticleTimeTracker
{
	protected int mArticleIdx = -1;
	protected long mStartTime;

	/** the article at that index is on screen now; the one before is done */
	public void startReading(int articleIdx)
	{
		if (articleIdx == mArticleIdx)
			return;
		stopReading();
		mArticleIdx = articleIdx;
		mStartTime = SystemClock.elapsedRealtime();
	}

	/** no article is read any more (the view is paused or closed) */
	public void stopReading()
	{
		if (mArticleIdx >= 0)
			trackReadingTime(mArticleIdx, SystemClock.elapsedRealtime() - mStartTime);
		mArticleIdx = -1;
	}

	protected abstract void trackReadingTime(int articleIdx, long millis);
}
