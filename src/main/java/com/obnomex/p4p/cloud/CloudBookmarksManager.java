package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;

/**
 * The cloud bookmarks: the last read page of each issue.
 */
public class CloudBookmarksManager
{
	private static final CloudBookmarksManager mInstance = new CloudBookmarksManager();

	public static CloudBookmarksManager get()
	{
		return mInstance;
	}

	/** the last read raw page of the issue, &lt;0 if unknown */
	public int getLastReadRawPageIdx(int docId)
	{
		return App.getPreferences().getInt("cloudLastReadPage_" + docId, -1);
	}
}
