package de.weekli.weekliwebwidgets.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obnomex.p4p.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import de.weekli.weekliwebwidgets.services.WISDefinitions.ProductType;

/**
 * Stand-in for the Weekli web-widget SDK: holds the app's credentials; its widgets are pages that the content server
 * stand-in serves from its data folder (weekli/*.html); their "Offline speichern" buttons store a document in the
 * app's files (weekli/&lt;kind&gt;/&lt;id&gt;/: its page images and document.json).
 */
public class WISWeekliService
{
	private static final String TAG = "WISWeekliService";
	private static final String DOCUMENT = "document.json";
	private static final WISWeekliService mInstance = new WISWeekliService();
	private ApplicationContext mApplicationContext;

	/** the app's credentials for the Weekli service */
	public interface ApplicationContext
	{
		String uniqueUserId();

		String weekliAccessTokenSecret();

		void setAccessTokenFailedWithError(int errorCode, String error);
	}

	public static WISWeekliService getInstance()
	{
		return mInstance;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
	{
		mApplicationContext = applicationContext;
	}

	/**
	 * The widgets' action "Offline speichern", synchronously: fetches weekli/&lt;kind&gt;.json from the content server,
	 * downloads the page images of the document id into files/weekli/&lt;kind&gt;/&lt;id&gt;/, then stores its JSON there.
	 */
	public static void saveOffline(Context context, ProductType type, int id) throws IOException, JSONException
	{
		String base = Settings.get().getServerUrl();
		JSONArray docs = new JSONArray(new String(fetch(base + "weekli/" + type.mKind + ".json"), "UTF-8"));
		for (int i = 0; i < docs.length(); i++)
		{
			JSONObject doc = docs.getJSONObject(i);
			if (doc.getInt("id") != id)
				continue;
			File dir = new File(offlineDir(context, type), String.valueOf(id));
			dir.mkdirs();
			JSONArray pages = doc.getJSONArray("pages");
			for (int p = 0; p < pages.length(); p++)
				write(new File(dir, new File(pages.getString(p)).getName()), fetch(base + pages.getString(p)));
			write(new File(dir, DOCUMENT), doc.toString().getBytes("UTF-8"));
			return;
		}
		throw new IOException("no " + type.mKind + " document " + id);
	}

	/** the folders of the documents of a type stored offline (complete ones: with their document.json) */
	static List<File> offlineFolders(Context context, ProductType type)
	{
		List<File> folders = new ArrayList<>();
		File[] dirs = offlineDir(context, type).listFiles();
		if (dirs != null)
			for (File dir : dirs)
				if (new File(dir, DOCUMENT).isFile())
					folders.add(dir);
		return folders;
	}

	/** the stored JSON of an offline document */
	static JSONObject readDocument(File dir) throws IOException, JSONException
	{
		try (InputStream in = new FileInputStream(new File(dir, DOCUMENT)))
		{
			return new JSONObject(new String(readAll(in), "UTF-8"));
		}
	}

	static void removeOffline(Context context, ProductType type, int id)
	{
		File dir = new File(offlineDir(context, type), String.valueOf(id));
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
		dir.delete();
	}

	private static File offlineDir(Context context, ProductType type)
	{
		return new File(context.getFilesDir(), "weekli/" + type.mKind);
	}

	private static byte[] fetch(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream())
		{
			return readAll(in);
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16 * 1024];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void write(File file, byte[] data) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	/** the JavaScript interface "WeekliSDK" of the widget pages: saveOffline("brochures"|"publications", id) */
	static class JsInterface
	{
		private final Context mContext;

		JsInterface(Context context)
		{
			mContext = context;
		}

		@JavascriptInterface
		public void saveOffline(final String kind, final int id)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						for (ProductType type : ProductType.values())
						{
							if (type.mKind.equals(kind))
							{
								WISWeekliService.saveOffline(mContext, type, id);
								Log.i(TAG, kind + " " + id + " saved offline");
							}
						}
					}
					catch (Exception e)
					{
						Log.w(TAG, "saving " + kind + " " + id + " offline failed: " + e);
					}
				}
			}).start();
		}
	}

	/** a widget to load into a WebView: the page weekli/&lt;page&gt; of the content server */
	public static class Widget
	{
		private final String mPage;
		private Activity mActivity;
		private WebView mWebView;
		private String mAttrs = "";
		private String mRegion = "";

		Widget(String page)
		{
			mPage = page;
		}

		public Widget activity(Activity activity)
		{
			mActivity = activity;
			return this;
		}

		public Widget webView(WebView webView)
		{
			mWebView = webView;
			return this;
		}

		public Widget attrFromQueryString(String attrs)
		{
			mAttrs = attrs;
			return this;
		}

		public Widget region(String region)
		{
			mRegion = region;
			return this;
		}

		/** loads the widget into the WebView, or reports a token error if the app gives no credentials */
		public void execute()
		{
			ApplicationContext ctx = mInstance.mApplicationContext;
			if (ctx == null || isEmpty(ctx.uniqueUserId()) || isEmpty(ctx.weekliAccessTokenSecret()))
			{
				if (ctx != null)
					ctx.setAccessTokenFailedWithError(401, "no user id or access token secret");
				return;
			}
			final String url = Settings.get().getServerUrl() + "weekli/" + mPage + "?region=" + Uri.encode(mRegion)
					+ (isEmpty(mAttrs) ? "" : "&" + mAttrs);
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.addJavascriptInterface(new JsInterface(mActivity.getApplicationContext()), "WeekliSDK");
					mWebView.loadUrl(url);
				}
			});
		}

		private static boolean isEmpty(String s)
		{
			return s == null || s.isEmpty();
		}
	}
}
