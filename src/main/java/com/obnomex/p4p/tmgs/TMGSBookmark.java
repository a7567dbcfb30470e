package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.model.PdfDocument;

import org.json.JSONObject;

/**
 * A bookmark on the Merkzettel: a pinned page (a cloud bookmark) or a pinned article ({"groupId", "issueId", "articleId"}).
 */
public class TMGSBookmark
{
	private final JSONObject mJson;

	public TMGSBookmark(JSONObject json)
	{
		mJson = json;
	}

	public int getIssueId()
	{
		return mJson.optInt("issueId");
	}

	public int getGroupId()
	{
		return mJson.optInt("groupId");
	}

	/** the pinned article, null for a page */
	public String getArticleId()
	{
		return mJson.has("articleId") ? mJson.optString("articleId") : null;
	}

	public int getRawPageIdx()
	{
		return mJson.optInt("rawPageIdx");
	}

	/** the issue, null if the app's state does not know it */
	public PdfDocument getPdfDocument()
	{
		return getCloudBookmark().getPdfDocument();
	}

	/** the page bookmark, to open the reader at it */
	public CloudBookmark getCloudBookmark()
	{
		return new CloudBookmark(mJson);
	}
}
