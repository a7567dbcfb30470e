package de.weekli.weekliwebwidgets.services;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the Weekli web-widget SDK: a document stored offline, with its pages and its period (ISO days,
 * "yyyy-MM-dd...", under the JSON keys of its kind).
 */
abstract class WISDocument
{
	private final int mId;
	private final String mTitle;
	protected final String mFrom;
	protected final String mTo;
	private final List<WISPage> mPages;

	WISDocument(JSONObject json, File dir, String fromKey, String toKey) throws JSONException
	{
		mId = json.getInt("id");
		mTitle = json.optString("title");
		mFrom = json.optString(fromKey);
		mTo = json.optString(toKey);
		mPages = WISPage.list(json.getJSONArray("pages"), dir);
	}

	public int getId()
	{
		return mId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public List<WISPage> getPages()
	{
		return mPages;
	}
}
