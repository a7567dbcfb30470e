package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * The PDF reader: opens an issue's PDF (or its page-by-page folder) in the registered reader activity and keeps
 * the last read page of each issue.
 */
public class PdfReader
{
	/** memory for the tiles of one large page, MB */
	public static int MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 32;
	/** memory the PDF engine may use for one open file, MB */
	public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;

	private static final PdfReader mInstance = new PdfReader();
	protected Class<? extends Activity> mReaderActivityClass;
	/** the activity showing HTML5 boxes, null = PdfHTML5Activity */
	protected Class<? extends Activity> mHtml5ActivityClass;
	/** the activity showing articles, null = none */
	protected Class<? extends Activity> mArticleViewActivityClass;

	/** registers the app's reader activities */
	public static class Initializer
	{
		protected final Class<? extends Activity> mReaderActivityClass;
		protected Class<? extends Activity> mHtml5ActivityClass;
		protected Class<? extends Activity> mArticleViewActivityClass;

		public Initializer(Context context, Class<? extends Activity> readerActivityClass)
		{
			mReaderActivityClass = readerActivityClass;
		}

		public void setHtml5ActivityClass(Class<? extends Activity> html5ActivityClass)
		{
			mHtml5ActivityClass = html5ActivityClass;
		}

		public void setPdfArticleViewActivityClass(Class<? extends Activity> articleViewActivityClass)
		{
			mArticleViewActivityClass = articleViewActivityClass;
		}

		public void init()
		{
			mInstance.mReaderActivityClass = mReaderActivityClass;
			mInstance.mHtml5ActivityClass = mHtml5ActivityClass;
			mInstance.mArticleViewActivityClass = mArticleViewActivityClass;
		}
	}

	public static class Opener
	{
		protected final Activity mActivity;
		protected final Intent mIntent = new Intent();

		Opener(Activity activity, File file)
		{
			mActivity = activity;
			mIntent.putExtra("PDF_PATH", file.getAbsolutePath());
		}

		public Intent getIntent()
		{
			return mIntent;
		}

		public void setPdfDocument(PdfDocument doc)
		{
			mIntent.putExtra("PDF_DOCUMENT", doc.toJSONObject().toString());
		}

		public void setPdfPortrait50Zoom(boolean zoom)
		{
			mIntent.putExtra("PDF_PORTRAIT_50_ZOOM", zoom);
		}

		public void setPdfLandscape50Zoom(boolean zoom)
		{
			mIntent.putExtra("PDF_LANDSCAPE_50_ZOOM", zoom);
		}

		public void setPdfHasMedia(boolean hasMedia)
		{
			mIntent.putExtra("PDF_HAS_MEDIA", hasMedia);
		}

		public void setPdfSendPageByEmail(boolean send)
		{
			mIntent.putExtra("PDF_SEND_PAGE_BY_EMAIL", send);
		}

		public void setPdfBookmarksPreffix(String preffix)
		{
			mIntent.putExtra("PDF_BOOKMARKS_PREFFIX", preffix);
		}

		public void setPdfStartLogicalPageIdx(int pageIdx)
		{
			mIntent.removeExtra("PDF_START_RAW_PAGE_IDX");
			mIntent.putExtra("PDF_START_LOGICAL_PAGE_IDX", pageIdx);
		}

		public void setPdfStartRawPageIdx(int pageIdx)
		{
			mIntent.removeExtra("PDF_START_LOGICAL_PAGE_IDX");
			mIntent.putExtra("PDF_START_RAW_PAGE_IDX", pageIdx);
		}

		public void setPdfPreviewModeMaxPages(int maxPages)
		{
			mIntent.putExtra("PDF_PREVIEW_MAX_PAGES", maxPages);
		}

		public void setPdfPreviewModeFullPdf()
		{
			mIntent.putExtra("PDF_PREVIEW_MAX_PAGES", Integer.MAX_VALUE);
		}

		public void setPdfTitle(String title)
		{
			mIntent.putExtra("PDF_TITLE", title);
		}

		/** starts the registered reader; false if none is registered */
		public boolean open()
		{
			if (mInstance.mReaderActivityClass == null)
				return false;
			mIntent.setClass(mActivity, mInstance.mReaderActivityClass);
			mActivity.startActivity(mIntent);
			return true;
		}
	}

	public static PdfReader get()
	{
		return mInstance;
	}

	public static Opener opener(Activity activity, File file)
	{
		return new Opener(activity, file);
	}

	/** the last read page of the issue, or defaultIdx */
	public int getLastReadPageIdx(int docId, int defaultIdx)
	{
		return App.getPreferences().getInt("pdfLastReadPage_" + docId, defaultIdx);
	}

	public void setLastReadPageIdx(int docId, int pageIdx)
	{
		App.editPreferences().putInt("pdfLastReadPage_" + docId, pageIdx).apply();
	}

	public static File getArticleViewHtmlTemplateDir(int groupId)
	{
		return new File(App.get().getFilesDir(), "avtemplates/" + groupId);
	}
}
