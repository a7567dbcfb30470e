package com.obnomex.p4p.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The cloud bookmarks: the last read page of each issue and the bookmarks (pages and cut-outs), kept on the content
 * server under the App-ID (GET/PUT "&lt;server&gt;cloud/&lt;appId&gt;": {"lastRead": {"&lt;issueId&gt;": rawPageIdx},
 * "bookmarks": [CloudBookmark JSON, …], "avBookmarks": [{"groupId", "issueId", "articleId"}, …] (articles pinned in the
 * article view)}) and in a local copy (file "cloudbookmarks.json"). A change goes into the
 * local copy at once and is queued; synchronize() fetches the cloud's state, applies the queued changes to it,
 * stores it in the cloud and keeps it as the local copy, then posts "evBookmarksUpdated".
 */
public class CloudBookmarksManager
{
	public static final String TAG = "CloudBookmarksManager";

	/**
	 * Builds CloudBookmarks; a cut-out is a page bookmark plus "cutOut", the PNG in Base64.
	 */
	public static class Factory
	{
		public CloudBookmark createCloudBookmarkCutOut(Bitmap cutOut, int issueId, int groupId, Date releaseDate, int rawPageIdx)
		{
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			cutOut.compress(Bitmap.CompressFormat.PNG, 100, png);
			try
			{
				// NO_WRAP keeps the Base64 on one line; this string is also what tells two
				// cut-outs of a page apart in indexOf.
				return new CloudBookmark(bookmarkJson(issueId, groupId, releaseDate, rawPageIdx)
						.put("cutOut", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
		}

		/** null if there is no JSON or it is broken */
		public CloudBookmark createCloudBookmarkFromJSON(String json)
		{
			try
			{
				return json != null ? new CloudBookmark(new JSONObject(json)) : null;
			}
			catch (JSONException e)
			{
				return null;
			}
		}
	}

	private static final CloudBookmarksManager mInstance = new CloudBookmarksManager();
	private static final Factory mFactory = new Factory();

	protected final OkHttpClient mClient = new OkHttpClient();
	/**
	 * One thread, so only one synchronisation runs at a time; mSending relies on that.
	 */
	protected final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	protected File mFile;
	/**
	 * Starts with all three parts, so reads work before init and when nothing is kept.
	 */
	protected JSONObject mState = state(new JSONObject());
	/** the changes not yet in the cloud: {"op": "lastRead"|"add"|"remove", "issueId", "rawPageIdx", "bookmark"} */
	protected JSONArray mPending = new JSONArray();
	/** how many of the first pending changes the running synchronisation sends */
	protected int mSending;

	public static CloudBookmarksManager get()
	{
		return mInstance;
	}

	public static Factory getFactory()
	{
		return mFactory;
	}

	/** loads the local copy and synchronises it */
	public static void init(Context context)
	{
		mInstance.load(new File(context.getFilesDir(), "cloudbookmarks.json"));
		// Changes still queued from the last run are sent now.
		mInstance.synchronize();
	}

	/** the last read raw page of the issue, &lt;0 if unknown */
	public synchronized int getLastReadRawPageIdx(int docId)
	{
		// The keys of "lastRead" are issue ids in decimal, as apply writes them.
		return mState.optJSONObject("lastRead").optInt(String.valueOf(docId), -1);
	}

	public void setLastReadPage(int issueId, int rawPageIdx)
	{
		change(op("lastRead", issueId, rawPageIdx));
	}

	public synchronized boolean hasBookmark(int issueId, int rawPageIdx)
	{
		// "" matches only the page bookmark itself; cut-outs of the page don't count.
		return indexOf(mState.optJSONArray("bookmarks"), issueId, rawPageIdx, "") >= 0;
	}

	/** the bookmarks of pages and cut-outs */
	public synchronized List<CloudBookmark> getBookmarks()
	{
		List<CloudBookmark> list = new ArrayList<>();
		JSONArray bookmarks = mState.optJSONArray("bookmarks");
		for (int i = 0; i < bookmarks.length(); i++)
		{
			if (bookmarks.optJSONObject(i) != null)
				list.add(new CloudBookmark(bookmarks.optJSONObject(i)));
		}
		return list;
	}

	/** the pinned articles: {"groupId", "issueId", "articleId"} */
	public synchronized List<JSONObject> getAvBookmarks()
	{
		List<JSONObject> list = new ArrayList<>();
		JSONArray avBookmarks = state(mState).optJSONArray("avBookmarks");
		for (int i = 0; i < avBookmarks.length(); i++)
		{
			if (avBookmarks.optJSONObject(i) != null)
				list.add(avBookmarks.optJSONObject(i));
		}
		return list;
	}

	public void setBookmark(int issueId, int groupId, Date releaseDate, int rawPageIdx)
	{
		addBookmark(new CloudBookmark(bookmarkJson(issueId, groupId, releaseDate, rawPageIdx)));
	}

	public void unsetBookmark(int issueId, int rawPageIdx)
	{
		// Removes the page bookmark only; cut-outs of that page stay.
		change(op("remove", issueId, rawPageIdx));
		synchronize();
	}

	/** the article (PdfArticleJson.getArticleStringId) of the issue is pinned */
	public synchronized boolean hasAvBookmark(int groupId, int issueId, String articleId)
	{
		return indexOfAv(state(mState).optJSONArray("avBookmarks"), groupId, issueId, articleId) >= 0;
	}

	public void setAvBookmark(int groupId, int issueId, String articleId)
	{
		change(avOp("avAdd", groupId, issueId, articleId));
		synchronize();
	}

	public void unsetAvBookmark(int groupId, int issueId, String articleId)
	{
		change(avOp("avRemove", groupId, issueId, articleId));
		synchronize();
	}

	public boolean addBookmark(CloudBookmark bookmark)
	{
		try
		{
			change(new JSONObject().put("op", "add").put("bookmark", bookmark.toJSONObject()));
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		synchronize();
		return true;
	}

	/** the reader closes: what changed goes to the cloud */
	public void shutdown()
	{
		synchronize();
	}

	/** synchronises with the cloud in the background */
	public void synchronize()
	{
		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				synchronizeNow();
			}
		});
	}

	protected void synchronizeNow()
	{
		String url = Settings.get().getServerUrl() + "cloud/" + Settings.get().getAppId();
		try
		{
			JSONObject cloud;
			try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute())
			{
				// A 404 means nothing is stored for this App-ID yet, so the queue is applied to an
				// empty state. Other failures return and keep the queue for a later run.
				if (response.code() == 404)
					cloud = state(new JSONObject());
				else if (response.isSuccessful())
					cloud = state(new JSONObject(response.body().string()));
				else
					return;
			}

			int sent;
			synchronized (this)
			{
				// Changes queued after this point are not in this PUT; mSending marks where they
				// start.
				sent = mSending = mPending.length();
				for (int i = 0; i < sent; i++)
					apply(cloud, mPending.getJSONObject(i));
			}
			if (sent > 0)
			{
				// Sent only when something is queued; otherwise the cloud's state is just taken as
				// the local copy.
				RequestBody body = RequestBody.create(cloud.toString(), MediaType.get("application/json; charset=utf-8"));
				try (Response response = mClient.newCall(new Request.Builder().url(url).put(body).build()).execute())
				{
					// On failure the queue and the local copy stay as they are, to be sent by a
					// later synchronisation.
					if (!response.isSuccessful())
						return;
				}
			}

			synchronized (this)
			{
				// Drops exactly the changes that were sent; change() lowers mSending whenever it
				// removes one of them.
				for (int i = 0; i < mSending; i++)
					mPending.remove(0);
				// changes made meanwhile stay queued, and in the local copy
				for (int i = 0; i < mPending.length(); i++)
					apply(cloud, mPending.getJSONObject(i));
				// The cloud's state replaces the local one; local entries that are neither in the
				// cloud nor queued are dropped.
				mState = cloud;
				save();
			}
			EV.post("evBookmarksUpdated", null);
		}
		catch (IOException | JSONException e)
		{
			Log.w(TAG, "not synchronised with " + url, e);
		}
	}

	protected synchronized void change(JSONObject op)
	{
		try
		{
			if (op.getString("op").equals("lastRead"))
			{
				// only the newest last read page of an issue is sent
				for (int i = mPending.length() - 1; i >= 0; i--)
				{
					JSONObject queued = mPending.getJSONObject(i);
					if (queued.getString("op").equals("lastRead") && queued.getInt("issueId") == op.getInt("issueId"))
					{
						mPending.remove(i);
						// Keeps mSending on the first unsent change, so the removal after the PUT
						// does not drop a change that was never sent.
						if (i < mSending)
							mSending--;
					}
				}
			}
			// Applied locally at once, so reads see the change before it reaches the cloud.
			apply(mState, op);
			mPending.put(op);
			save();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected static void apply(JSONObject state, JSONObject op) throws JSONException
	{
		JSONArray bookmarks = state.getJSONArray("bookmarks");
		// Goes through state(), so a cloud JSON without "avBookmarks" still takes article pins.
		JSONArray avBookmarks = op.getString("op").startsWith("av") ? state(state).getJSONArray("avBookmarks") : null;
		// An unknown op changes nothing.
		switch (op.getString("op"))
		{
			case "avAdd":
				if (indexOfAv(avBookmarks, op.getInt("groupId"), op.getInt("issueId"), op.getString("articleId")) < 0)
					avBookmarks.put(new JSONObject().put("groupId", op.getInt("groupId")).put("issueId", op.getInt("issueId"))
							.put("articleId", op.getString("articleId")));
				break;
			case "avRemove":
				int av;
				while ((av = indexOfAv(avBookmarks, op.getInt("groupId"), op.getInt("issueId"), op.getString("articleId"))) >= 0)
					avBookmarks.remove(av);
				break;
			case "lastRead":
				// getString turns the int id into its decimal text, the key getLastReadRawPageIdx
				// looks up.
				state.getJSONObject("lastRead").put(op.getString("issueId"), op.getInt("rawPageIdx"));
				break;
			case "add":
				JSONObject b = op.getJSONObject("bookmark");
				// Adding the same bookmark twice keeps one; two cut-outs match only with identical
				// image strings.
				if (indexOf(bookmarks, b.getInt("issueId"), b.getInt("rawPageIdx"), b.optString("cutOut")) < 0)
					bookmarks.put(b);
				break;
			case "remove":
				int i;
				// Loops until none is left, so every copy of the page bookmark goes.
				while ((i = indexOf(bookmarks, op.getInt("issueId"), op.getInt("rawPageIdx"), "")) >= 0)
					bookmarks.remove(i);
				break;
		}
	}

	/** the index of the bookmark of the page with that cut-out ("": the page itself), -1 if there is none */
	protected static int indexOf(JSONArray bookmarks, int issueId, int rawPageIdx, String cutOut)
	{
		for (int i = 0; i < bookmarks.length(); i++)
		{
			JSONObject b = bookmarks.optJSONObject(i);
			if (b != null && b.optInt("issueId") == issueId && b.optInt("rawPageIdx") == rawPageIdx
					&& b.optString("cutOut").equals(cutOut))
				return i;
		}
		return -1;
	}

	/** the index of the article's bookmark, -1 if there is none */
	protected static int indexOfAv(JSONArray avBookmarks, int groupId, int issueId, String articleId)
	{
		for (int i = 0; i < avBookmarks.length(); i++)
		{
			JSONObject b = avBookmarks.optJSONObject(i);
			if (b != null && b.optInt("groupId") == groupId && b.optInt("issueId") == issueId && b.optString("articleId").equals(articleId))
				return i;
		}
		return -1;
	}

	protected static JSONObject avOp(String op, int groupId, int issueId, String articleId)
	{
		try
		{
			return new JSONObject().put("op", op).put("groupId", groupId).put("issueId", issueId).put("articleId", articleId);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected static JSONObject op(String op, int issueId, int rawPageIdx)
	{
		try
		{
			return new JSONObject().put("op", op).put("issueId", issueId).put("rawPageIdx", rawPageIdx);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected static JSONObject bookmarkJson(int issueId, int groupId, Date releaseDate, int rawPageIdx)
	{
		try
		{
			return new JSONObject().put("issueId", issueId).put("groupId", groupId).put("releaseDate", releaseDate.getTime())
					.put("rawPageIdx", rawPageIdx);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the cloud's JSON with both parts */
	protected static JSONObject state(JSONObject json)
	{
		try
		{
			// Fills in missing parts in place and returns the same object.
			if (json.optJSONObject("lastRead") == null)
				json.put("lastRead", new JSONObject());
			if (json.optJSONArray("bookmarks") == null)
				json.put("bookmarks", new JSONArray());
			if (json.optJSONArray("avBookmarks") == null)
				json.put("avBookmarks", new JSONArray());
			return json;
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected synchronized void load(File file)
	{
		mFile = file;
		try
		{
			// A missing or broken file keeps the empty state and queue; if only "pending" is
			// broken, the state is already loaded.
			JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			mState = state(saved.getJSONObject("state"));
			mPending = saved.getJSONArray("pending");
		}
		catch (IOException | JSONException e)
		{
			// nothing kept yet
		}
	}

	/** keeps the local copy and the queue (in memory only before init) */
	protected synchronized void save()
	{
		if (mFile == null)
			return;
		try
		{
			// The state and the queue are written together, so after a restart init resends what
			// was queued.
			Files.write(mFile.toPath(), new JSONObject().put("state", mState).put("pending", mPending).toString()
					.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e)
		{
			Log.w(TAG, "not saved: " + mFile, e);
		}
	}
}
