package de.weekli.weekliwebwidgets.services;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.p4p.Settings;

/**
 * Stand-in for the Weekli web-widget SDK: holds the app's credentials; its widgets are pages that the content server
 * stand-in serves from its data folder (weekli/*.html).
 */
public class WISWeekliService
{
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
