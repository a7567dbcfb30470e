package com.obnomex.p4p.pdfmedia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The rich media of an issue, from its media.json: {"pages": {"&lt;rawIdx&gt;": [item, …]}}. Each item has a "type"
 * (video, html5, viewable, page, brightcove, articleHtml, articleJson) and its "rect" [left, top, right, bottom] in
 * fractions of the page; by type "url" (an absolute URL or a path in the issue folder), "path" (a file in the issue
 * folder), "gotoPage" (a logical page index), "id" and "content" (an article's JSON). Items of other types are left
 * out. Files of the issue folder go to other apps through the FileProvider "&lt;package&gt;.pdfmedia".
 */
public class PdfMedia
{
	protected final File mIssueDir;
	protected final Map<Integer, List<PdfMediaItem>> mPages = new HashMap<>();
	protected int mPagesCount;

	public PdfMedia(File issueDir, JSONObject json) throws JSONException
	{
		mIssueDir = issueDir;
		JSONObject pages = json.getJSONObject("pages");
		Iterator<String> keys = pages.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			int rawIdx = Integer.parseInt(key);
			mPages.put(rawIdx, decodeMedia(pages.getJSONArray(key), rawIdx));
			mPagesCount = Math.max(mPagesCount, rawIdx + 1);
		}
	}

	protected List<PdfMediaItem> decodeMedia(JSONArray items, int rawIdx) throws JSONException
	{
		List<PdfMediaItem> list = new ArrayList<>();
		for (int i = 0; i < items.length(); i++)
		{
			PdfMediaItem item = createItem(items.getJSONObject(i));
			if (item != null)
			{
				item.mRawPageIdx = rawIdx;
				list.add(item);
			}
		}
		return list;
	}

	/** the media of a page from its JSON (encodeMediaToJson); an empty list if it can't be read */
	public List<PdfMediaItem> decodeMediaFromJson(String pageMediaJson, int rawIdx)
	{
		try
		{
			return decodeMedia(new JSONArray(pageMediaJson), rawIdx);
		}
		catch (JSONException | NullPointerException e)
		{
			return new ArrayList<>();
		}
	}

	/** the JSON of a page's media, for an intent */
	public static String encodeMediaToJson(List<PdfMediaItem> pageMedia)
	{
		JSONArray items = new JSONArray();
		for (PdfMediaItem item : pageMedia)
			items.put(item.getItemJsonObject());
		return items.toString();
	}

	protected PdfMediaItem createItem(JSONObject json) throws JSONException
	{
		switch (json.optString("type"))
		{
			case "video":
				return new PdfVideo(json);
			case "html5":
				return new PdfHtml5(json);
			case "viewable":
				return new PdfViewable(json);
			case "page":
				return new PdfPage(json);
			case "brightcove":
				return new PdfVideoBrightcove(json);
			case "articleHtml":
				return new PdfArticleHtml(json);
			case "articleJson":
				return new PdfArticleJson(json);
			default:
				return null;
		}
	}

	/** the media of the page, null if it has none */
	public List<PdfMediaItem> getMediaForPage(int rawIdx)
	{
		return mPages.get(rawIdx);
	}

	/** the pages up to the last one with media */
	public int getPagesCount()
	{
		return mPagesCount;
	}

	public class PdfMediaItem
	{
		protected final JSONObject mJson;
		protected final RectF mRect;
		protected int mRawPageIdx;

		protected PdfMediaItem(JSONObject json) throws JSONException
		{
			mJson = json;
			JSONArray r = json.getJSONArray("rect");
			mRect = new RectF((float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3));
		}

		/** where it is on its page, in fractions (0..1) of the page's width and height */
		public RectF getRect()
		{
			return mRect;
		}

		public String getType()
		{
			return mJson.optString("type");
		}

		public String getId()
		{
			return mJson.optString("id", null);
		}

		public JSONObject getItemJsonObject()
		{
			return mJson;
		}

		/** the raw index of its page */
		public int getRawPageIdx()
		{
			return mRawPageIdx;
		}

		/** an intent that shows the "url" in another app */
		protected Intent createViewIntent(Context context, String mimeType)
		{
			String url = mJson.optString("url");
			Uri uri = url.contains("://") ? Uri.parse(url)
					: FileProvider.getUriForFile(context, context.getPackageName() + ".pdfmedia", new File(mIssueDir, url));
			return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	public class PdfVideo extends PdfMediaItem
	{
		protected PdfVideo(JSONObject json) throws JSONException
		{
			super(json);
		}

		/** lets the user pick a video player for it */
		public boolean launchVideo(Activity activity, CharSequence chooserTitle)
		{
			activity.startActivity(Intent.createChooser(createViewIntent(activity, "video/*"), chooserTitle));
			return true;
		}
	}

	public class PdfHtml5 extends PdfMediaItem
	{
		protected PdfHtml5(JSONObject json) throws JSONException
		{
			super(json);
		}

		/** the HTML5 box's page in the issue folder */
		public File getHtmlFile()
		{
			return new File(mIssueDir, mJson.optString("path"));
		}
	}

	public class PdfViewable extends PdfMediaItem
	{
		protected PdfViewable(JSONObject json) throws JSONException
		{
			super(json);
		}

		/** shows it in an app that can; false if there is none */
		public boolean view(Activity activity)
		{
			try
			{
				activity.startActivity(createViewIntent(activity, null));
				return true;
			}
			catch (ActivityNotFoundException e)
			{
				return false;
			}
		}
	}

	/** a link to another page of the issue */
	public class PdfPage extends PdfMediaItem
	{
		protected PdfPage(JSONObject json) throws JSONException
		{
			super(json);
		}

		public int getGotoPageLogicalIdx()
		{
			return mJson.optInt("gotoPage");
		}
	}

	/** a Brightcove video, shown on its web page */
	public class PdfVideoBrightcove extends PdfMediaItem
	{
		protected PdfVideoBrightcove(JSONObject json) throws JSONException
		{
			super(json);
		}

		/** the "url"; a path in the issue folder as a file: URL */
		public String getVideoUrl()
		{
			String url = mJson.optString("url");
			return url.contains("://") ? url : Uri.fromFile(new File(mIssueDir, url)).toString();
		}
	}

	public class PdfArticleHtml extends PdfMediaItem
	{
		protected PdfArticleHtml(JSONObject json) throws JSONException
		{
			super(json);
		}
	}

	/** an article: "content" is its JSON (an object or a string holding it), "pageNo" its logical page (default: the raw page) */
	public class PdfArticleJson extends PdfMediaItem
	{
		protected final JSONObject mContent;

		protected PdfArticleJson(JSONObject json) throws JSONException
		{
			super(json);
			Object content = json.opt("content");
			mContent = content instanceof String ? new JSONObject((String) content) : json.optJSONObject("content");
		}

		/** the numeric "id", or the hash of a textual one */
		public long getArticleId()
		{
			String id = getId();
			try
			{
				return Long.parseLong(id);
			}
			catch (NumberFormatException e)
			{
				return id != null ? id.hashCode() : -1;
			}
		}

		/** the logical page index */
		public int getPageNo()
		{
			return mJson.optInt("pageNo", mRawPageIdx);
		}

		/** the issue it belongs to, -1 = the issue of the media */
		public int getDocumentId()
		{
			return mJson.optInt("documentId", -1);
		}

		/** unique among the articles of all issues */
		public String getUniqueKey()
		{
			return mIssueDir.getName() + "/" + mRawPageIdx + "/" + getId();
		}

		/** a text of its content, null if it has none */
		public String getContent(String key)
		{
			return mContent != null ? mContent.optString(key, null) : null;
		}

		public String getArticleStringId()
		{
			return getId();
		}

		public JSONObject getContent()
		{
			return mContent;
		}
	}
}
