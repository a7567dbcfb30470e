/*
 * Tests, under Robolectric, how P4PWebChromeClient routes a page's new-window links and its
 * fullscreen video to a host. setUp resets the framework and builds a WebScreen activity, which
 * serves both as the Context for every WebView and as a callback that logs each call into mLog.
 * openWindow drives onCreateWindow through a WebViewTransport message to get the popup WebView,
 * whose WebViewClient is then probed with requests built by request(). The tests then check the
 * order of entries in mLog, LinkApp.sAsked and the activities the host started.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obnomex.testing.Host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P4PWebChromeClient: a web page's new-window links go to the host (its callback, then the App hook, else
 * the browser when the host is a P4PActivity) and its fullscreen video to the host's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class P4PWebChromeClientTest
{
	/** a host screen (a P4PActivity) that takes the links containing "/host/" and logs what it is asked */
	public static class WebScreen extends P4PActivity implements P4PWebChromeClient.ActivityCallback
	{
		final List<String> mLog = new ArrayList<>();

		@Override
		public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView webView, String url)
		{
			mLog.add("link " + url);
			// True means the host takes the link itself, so the popup must not load it.
			return url.contains("/host/");
		}

		@Override
		public void onHideCustomView()
		{
			mLog.add("hide");
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
		{
			mLog.add("show " + view.getClass().getSimpleName());
		}
	}

	/** an app that takes the links containing "/app/" */
	public static class LinkApp extends App
	{
		/**
		 * Static, so it keeps its entries across every App instance in the run; only
		 * newWindowLinkGoesToTheHostThenToTheApp reads it.
		 */
		static final List<String> sAsked = new ArrayList<>();

		@Override
		public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url)
		{
			sAsked.add(url);
			return url.contains("/app/");
		}
	}

	private WebScreen mHost;

	@Before
	public void setUp()
	{
		Host.resetFramework();
		// setup() carries the activity through create, start and resume, so it can host WebViews
		// and Robolectric records the activities it starts.
		mHost = Robolectric.buildActivity(WebScreen.class).setup().get();
	}

	@Test
	@Config(application = LinkApp.class)
	public void newWindowLinkGoesToTheHostThenToTheApp()
	{
		// a callback that is not an activity: what neither takes, the popup loads itself
		P4PWebChromeClient.ActivityCallback notAnActivity = new P4PWebChromeClient.ActivityCallback()
		{
			@Override
			public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView webView, String url)
			{
				// Forwards to mHost so its log still records each ask, while this callback itself
				// is not an Activity.
				return mHost.webViewShouldOverrideUrlLoadingForNewWindow(webView, url);
			}

			@Override
			public void onHideCustomView()
			{
			}

			@Override
			public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
			{
			}
		};
		WebView popup = openWindow(notAnActivity);
		WebViewClient client = shadowOf(popup).getWebViewClient();
		// host/1 is claimed by the host; app/2 is declined by the host and claimed by LinkApp; 3
		// is declined by both, so the popup loads it.
		assertTrue(client.shouldOverrideUrlLoading(popup, request("https://example.org/host/1")));
		assertTrue(client.shouldOverrideUrlLoading(popup, request("https://example.org/app/2")));
		assertFalse(client.shouldOverrideUrlLoading(popup, request("https://example.org/3")));
		// (what neither takes is asked again: WebViewClient's default hands the request on to the url variant)
		assertEquals(List.of("link https://example.org/host/1", "link https://example.org/app/2", "link https://example.org/3"),
				new ArrayList<>(new LinkedHashSet<>(mHost.mLog)));
		// host/1 is missing here because the host took it first, so the app is only asked after
		// the host declines.
		assertEquals(List.of("https://example.org/app/2", "https://example.org/3"), new ArrayList<>(new LinkedHashSet<>(LinkApp.sAsked)));
		// No browser Intent is started, because the callback is not a P4PActivity.
		assertNull(shadowOf(mHost).getNextStartedActivity());
	}

	@Test
	public void newWindowLinkOfAnActivityOpensInTheBrowser()
	{
		WebView popup = openWindow(mHost);
		// example.org/4 has neither "/host/" nor "/app/", so the host declines it and, being a
		// P4PActivity, it is opened as an ACTION_VIEW intent.
		assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://example.org/4")));
		Intent browser = shadowOf(mHost).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.org/4"), browser.getData());
		// Once the link has gone to the browser, the popup is left with no WebViewClient.
		assertNull(shadowOf(popup).getWebViewClient());
	}

	@Test
	public void fullscreenVideoGoesToTheHostUntilTheVideoEnds() throws Exception
	{
		WebView page = new WebView(mHost);
		P4PWebChromeClient client = new P4PWebChromeClient(mHost, page);
		// The constructor alone installs the client on the page and sets the settings asserted
		// below.
		assertSame(client, shadowOf(page).getWebChromeClient());
		WebSettings settings = page.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.supportMultipleWindows());
		assertTrue(settings.getDomStorageEnabled());
		assertFalse(settings.getMediaPlaybackRequiresUserGesture());
		// A no-op callback; only the host's log is checked.
		WebChromeClient.CustomViewCallback callback = () -> { };

		// a video view: its completion ends the fullscreen
		VideoView video = new VideoView(mHost);
		client.onShowCustomView(frameWithFocused(video), callback);
		shadowOf(video).getOnCompletionListener().onCompletion(null);

		// an HTML5 video: the page's 'ended' event comes back through the JavaScript bridge
		client.onShowCustomView(frameWithFocused(new SurfaceView(mHost)), -1, callback);
		// The client injects JavaScript that hooks the video's 'ended' event to a function that
		// calls the bridge.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("addEventListener('ended', _ytrp_html5_video_ended)"));
		Object bridge = shadowOf(page).getJavascriptInterface("_VideoEnabledWebView");
		bridge.getClass().getMethod("notifyVideoEnd").invoke(bridge);
		// Lets work posted to the main looper by the bridge call run before the log is checked.
		shadowOf(Looper.getMainLooper()).idle();

		// anything but a frame is not shown
		client.onShowCustomView(new View(mHost), callback);
		client.onHideCustomView();
		// Each frame gives one show and one hide; the plain View logs nothing, and the last hide
		// comes from onHideCustomView.
		assertEquals(List.of("show FrameLayout", "hide", "show FrameLayout", "hide", "hide"), mHost.mLog);
	}

	@Test
	public void aFilePageReadsNoOtherFile()
	{
		WebView page = new WebView(mHost);
		new P4PWebChromeClient(mHost, page);
		// File URLs may load, but a file page may neither read other file URLs nor reach other
		// origins.
		assertTrue(page.getSettings().getAllowFileAccess());
		assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
	}

	/** the page asks for a new window, as WebView does for target=_blank or window.open */
	private WebView openWindow(P4PWebChromeClient.ActivityCallback callback)
	{
		WebView page = new WebView(mHost);
		P4PWebChromeClient client = new P4PWebChromeClient(callback, page);
		// WebViewTransport is an inner class of WebView, so it needs an enclosing WebView
		// instance.
		WebView.WebViewTransport transport = page.new WebViewTransport();
		Message result = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
		// onCreateWindow is expected to set a new WebView into the transport carried as the
		// message's obj and return true.
		assertTrue(client.onCreateWindow(page, false, true, result));
		return transport.getWebView();
	}

	private static FrameLayout frameWithFocused(View child)
	{
		FrameLayout frame = new FrameLayout(child.getContext());
		// Without focusability in touch mode, requestFocus fails under touch mode and
		// frame.getFocusedChild() stays null.
		child.setFocusableInTouchMode(true);
		frame.addView(child);
		child.requestFocus();
		return frame;
	}

	private static WebResourceRequest request(final String url)
	{
		// A main-frame GET with a gesture and no headers; only the url varies between calls.
		return new WebResourceRequest()
		{
			@Override
			public Uri getUrl()
			{
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame()
			{
				return true;
			}

			@Override
			public boolean isRedirect()
			{
				return false;
			}

			@Override
			public boolean hasGesture()
			{
				return true;
			}

			@Override
			public String getMethod()
			{
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders()
			{
				return Map.of();
			}
		};
	}
}
