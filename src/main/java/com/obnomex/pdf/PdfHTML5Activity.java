package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;

import java.io.File;

/**
 * Shows the HTML5 box of a media item: its HTML file from the issue folder in a web view, with a close button.
 */
public class PdfHTML5Activity extends Activity
{
	public static final String EXTRA_HTML5_PATH = "html5Path";

	protected WebView mWebView;

	/** opens the item's HTML5 box in the registered HTML5 activity; false if its file is not in the issue */
	public static boolean showHtml5Box(Activity ctx, PdfMedia.PdfHtml5 item, PdfMedia media)
	{
		File html = item.getHtmlFile();
		if (!html.isFile())
			return false;

		// The reader's configured HTML5 activity replaces this one when set. It gets the same
		// extra.
		Class<? extends Activity> activityClass = PdfReader.get().mHtml5ActivityClass;
		Intent intent = new Intent(ctx, activityClass != null ? activityClass : PdfHTML5Activity.class);
		intent.putExtra(EXTRA_HTML5_PATH, html.getAbsolutePath());
		ctx.startActivity(intent);
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_html5_activity);

		mWebView = findViewById(R.id.pdfHtml5WebView);
		// Scripts run in the box. File access lets the page load from a file: URL, which the web
		// view otherwise refuses on newer platform versions.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.loadUrl(Uri.fromFile(new File(getIntent().getStringExtra(EXTRA_HTML5_PATH))).toString());
	}

	@Override
	protected void onDestroy()
	{
		// Destroys the web view before the activity, so it does not outlive it.
		mWebView.destroy();
		super.onDestroy();
	}

	public void layoutCloseHtml5(View v)
	{
		finish();
	}
}
