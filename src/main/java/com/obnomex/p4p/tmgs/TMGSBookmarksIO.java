package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Merkzettel's bookmarks as the cloud bookmarks keep them: pinned pages (not cut-outs) and pinned articles.
 */
public class TMGSBookmarksIO
{
	public List<TMGSBookmark> getBookmarks()
	{
		List<TMGSBookmark> bookmarks = new ArrayList<>();
		for (CloudBookmark b : CloudBookmarksManager.get().getBookmarks())
		{
			if (b.toJSONObject().optString("cutOut").isEmpty())
				bookmarks.add(new TMGSBookmark(b.toJSONObject()));
		}
		for (JSONObject av : CloudBookmarksManager.get().getAvBookmarks())
			bookmarks.add(new TMGSBookmark(av));
		return bookmarks;
	}

	/** false if the bookmark was not there */
	public boolean removeBookmark(TMGSBookmark b)
	{
		CloudBookmarksManager manager = CloudBookmarksManager.get();
		if (b.getArticleId() != null)
		{
			if (!manager.hasAvBookmark(b.getGroupId(), b.getIssueId(), b.getArticleId()))
				return false;
			manager.unsetAvBookmark(b.getGroupId(), b.getIssueId(), b.getArticleId());
		}
		else
		{
			if (!manager.hasBookmark(b.getIssueId(), b.getRawPageIdx()))
				return false;
			manager.unsetBookmark(b.getIssueId(), b.getRawPageIdx());
		}
		return true;
	}

	/** the changes are kept on the device at once; this brings them to the cloud */
	public void saveAndSync()
	{
		CloudBookmarksManager.get().synchronize();
	}
}
