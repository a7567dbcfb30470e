/*
 * Initializer stores the reader activity class in a static field, and Opener builds an Intent with
 * the issue's folder and the reader options, then starts that class. open therefore works only
 * after init has run. The last read pages are kept in the app preferences, one key per document
 * id.
 */
package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * The HTML reader: opens an HTML issue in the registered reader activity (a concrete HtmlReaderActivity) and
 * keeps the last read page of each issue.
 */
public class HtmlReader
{
	/**
	 * Created eagerly; get returns this one instance.
	 */
	private static final HtmlReader mInstance = new HtmlReader();
	/**
	 * Written only by Initializer.init; null until then.
	 */
	protected static Class<? extends Activity> mReaderActivityClass;

	/** registers the app's reader activity */
	public static class Initializer
	{
		protected final Class<? extends HtmlReaderActivity> mReaderActivityClass;

		public Initializer(Context context, Class<? extends HtmlReaderActivity> readerActivityClass)
		{
			mReaderActivityClass = readerActivityClass;
		}

		public void init()
		{
			HtmlReader.mReaderActivityClass = mReaderActivityClass;
		}
	}

	public static class Opener
	{
		protected final Activity mActivity;
		protected final Intent mIntent = new Intent();

		/**
		 * Package-private, so opener creates it; the folder's absolute path goes in as the index
		 * file extra.
		 */
		Opener(Activity activity, File dir)
		{
			mActivity = activity;
			mIntent.putExtra("HTML_INDEX_FILE_PATH", dir.getAbsolutePath());
		}

		public Intent getIntent()
		{
			return mIntent;
		}

		public void setPdfDocument(PdfDocument doc)
		{
			// The document travels as its JSON text, and its name becomes the title extra.
			mIntent.putExtra("HTML_DOCUMENT", doc.toJSONObject().toString());
			mIntent.putExtra(HtmlReaderActivity.EXTRA_HTML_TITLE, doc.getName());
		}

		public void setHtmlBookmarksPreffix(String preffix)
		{
			mIntent.putExtra("HTML_BOOKMARKS_PREFFIX", preffix);
		}

		public void setHtmlStartPageIdx(int pageIdx)
		{
			mIntent.putExtra("HTML_START_PAGE_IDX", pageIdx);
		}

		public void setHtmlPreviewModeMaxPages(int maxPages)
		{
			mIntent.putExtra("HTML_PREVIEW_MAX_PAGES", maxPages);
		}

		public void setHtmlPreviewModeFullHtml()
		{
			// Uses the same extra as setHtmlPreviewModeMaxPages, so whichever is called last wins.
			mIntent.putExtra("HTML_PREVIEW_MAX_PAGES", HtmlReaderActivity.PREVIEW_MODE_ALL_PAGES);
		}

		/** starts the registered reader; false if none is registered */
		public boolean open()
		{
			if (mReaderActivityClass == null)
				return false;
			// The class is read when open runs, so an init done after the Opener was built still
			// applies.
			mIntent.setClass(mActivity, mReaderActivityClass);
			mActivity.startActivity(mIntent);
			return true;
		}
	}

	public static HtmlReader get()
	{
		return mInstance;
	}

	public static Opener opener(Activity activity, File dir)
	{
		return new Opener(activity, dir);
	}

	/** the last read page of the issue, or defaultIdx */
	public int getLastReadPageIdx(int docId, int defaultIdx)
	{
		// The key joins the prefix with the id: document 42 uses "htmlLastReadPage_42".
		return App.getPreferences().getInt("htmlLastReadPage_" + docId, defaultIdx);
	}

	public void setLastReadPageIdx(int docId, int pageIdx)
	{
		// apply saves in the background and reports no failure.
		App.editPreferences().putInt("htmlLastReadPage_" + docId, pageIdx).apply();
	}
}
