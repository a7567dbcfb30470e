package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.p4p.pdfmedia.PdfMedia;

/**
 * Base of the activity that shows the articles of a PDF issue; the app registers its own
 * (PdfReader.Initializer.setPdfArticleViewActivityClass).
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity
{
	/** starts the registered article activity with the reader's properties; false if none is registered */
	public static boolean showArticle(Activity ctx, PdfMedia.PdfMediaItem item, PdfMedia media)
	{
		Class<? extends Activity> activityClass = PdfReader.get().mArticleViewActivityClass;
		if (activityClass == null)
			return false;

		Intent intent = new Intent(ctx, activityClass);
		if (ctx instanceof PdfReaderBaseActivity)
			((PdfReaderBaseActivity) ctx).writePropertiesToIntent(intent);
		ctx.startActivity(intent);
		return true;
	}
}
