package com.obnomex.p4p.tracking;

import android.util.Log;

/**
 * The framework's usage tracking. There is no analytics SDK here: the events go to the Android log.
 */
public class P4PTracking
{
	public static final String TAG = "P4PTracking";

	/** kind: "pdf" or "html"; pageNo counts from 1 (0: none) */
	public void trackIssueOpened(int issueId, int groupId, int pageNo, String kind)
	{
		Log.i(TAG, "issueOpened issue=" + issueId + " group=" + groupId + " page=" + pageNo + " kind=" + kind);
	}
}
