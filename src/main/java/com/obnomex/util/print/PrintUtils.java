package com.obnomex.util.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.print.PrintHelper;

/**
 * Print jobs through the Android print framework: a bitmap (a rendered page) or the content of a web view (an article).
 */
public class PrintUtils
{
	public static boolean isPrintingAvailable()
	{
		return PrintHelper.systemSupportsPrint();
	}

	/** prints the bitmap as one page; scaleMode is PrintHelper's (1 = fit the page, 2 = fill it) */
	public static void printBitmapContent(final String jobName, final Bitmap bitmap, final Activity activity, final int scaleMode)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				PrintHelper helper = new PrintHelper(activity);
				helper.setScaleMode(scaleMode);
				helper.printBitmap(jobName, bitmap);
			}
		});
	}

	/** prints what the web view shows */
	public static void printHTMLContent(String jobName, Activity activity, WebView webView)
	{
		PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
	}
}
