package com.obnomex.pdf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.search.PdfTextSearchController;

import java.io.File;
import java.util.ArrayList;

/**
 * The reader's overlay (layout pdf_reader_overlay in pdf_reader_activity): title, close, bookmark and search buttons
 * over the pages, and the search cloud with its results. The reader shows and hides it.
 */
public class PdfOverlayController implements View.OnClickListener
{
	protected final PdfReaderActivity mActivity;
	protected View mOverlay;
	protected View mBookmarkBtn;
	protected View mSearchOptBtn;
	protected View mSearchCloud;
	protected EditText mSearchEdit;
	protected ListView mSearchResults;
	protected InputMethodManager mInputMethodManager;
	/** the pages, and the raw indices of the pages on screen */
	protected PdfRawPage[] mRawPages;
	protected int[] mCurrRawPageIdx;
	/** size of the images of a page to share or print (a double page is twice as wide) */
	protected int mSharePageImgWidth;
	protected int mSharePageImgDoubleWidth;
	protected int mSharePageImgHeight;
	/** page numbers: "%d" of one page, "%d" "%d" of two */
	protected String mSinglePageFormatStr;
	protected String mDoublePageFormatStr;

	public PdfOverlayController()
	{
		mActivity = PdfReaderActivity.get();
		mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mRawPages = mActivity.getAllPdfRawPages();
		mCurrRawPageIdx = mActivity.getCurrRawPageIdx();
		mSharePageImgWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.pdfSharePageImgWidth);
		mSharePageImgDoubleWidth = mSharePageImgWidth << 1;
		mSharePageImgHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.pdfSharePageImgHeight);
		mSinglePageFormatStr = mActivity.getString(R.string.pdf_page_no_single);
		mDoublePageFormatStr = mActivity.getString(R.string.pdf_page_no_double);
		mOverlay = init();
	}

	/** finds the overlay's views and binds them; returns the overlay */
	protected View init()
	{
		View overlay = mActivity.findViewById(R.id.pdfReaderOverlayViewContainer);

		TextView title = mActivity.findViewById(R.id.pdfOverlayTitle);
		if (title != null)
			title.setText(mActivity.getPdfTitle());

		mBookmarkBtn = mActivity.findViewById(R.id.pdfOverlayBookmarkBtn);
		if (mBookmarkBtn != null)
			mBookmarkBtn.setOnClickListener(this);

		mSearchCloud = mActivity.findViewById(R.id.pdfSearchCloud);
		mSearchEdit = mActivity.findViewById(R.id.pdfSearchEditText);
		mSearchResults = mActivity.findViewById(R.id.pdfSearchResultsList);
		mSearchOptBtn = mActivity.findViewById(R.id.pdfOverlaySearchBtn);
		PdfTextSearchController search = mActivity.getTextSearch();
		if (mSearchOptBtn != null)
		{
			mSearchOptBtn.setOnClickListener(this);
			mSearchOptBtn.setVisibility(search != null ? View.VISIBLE : View.GONE);
		}
		if (search != null && mSearchEdit != null && mSearchResults != null)
		{
			search.setSearchEdit(mSearchEdit);
			search.setResultsListView(mSearchResults);
		}

		return overlay;
	}

	public PdfReaderActivity getPdfActivity()
	{
		return mActivity;
	}

	public void show(int[] rawPageIdx)
	{
		mCurrRawPageIdx = rawPageIdx;
		if (mOverlay != null)
			mOverlay.setVisibility(View.VISIBLE);
		refreshState();
		onShow();
	}

	/** the search cloud stays: MOLPdfReaderActivity opens its search, then hides the overlay */
	public void hide()
	{
		if (mOverlay != null)
			mOverlay.setVisibility(View.GONE);
		onHide();
	}

	public boolean isShown()
	{
		return mOverlay != null && mOverlay.getVisibility() == View.VISIBLE;
	}

	protected void onShow()
	{
	}

	protected void onHide()
	{
	}

	/** back key while the overlay is shown: closes the search, else the overlay */
	public void onBack()
	{
		if (mSearchCloud != null && mSearchCloud.getVisibility() == View.VISIBLE)
			hideClouds();
		else
			mActivity.hideOverlay();
	}

	public void hideClouds()
	{
		if (mSearchCloud != null && mSearchCloud.getVisibility() == View.VISIBLE)
		{
			mSearchCloud.setVisibility(View.GONE);
			mActivity.hideKeyboard(mSearchCloud);
		}
	}

	/** the bookmark button shows whether the pages on screen are bookmarked */
	public void refreshState()
	{
		if (mBookmarkBtn != null)
		{
			boolean enabled = mActivity.getPdfBookmarksPreffix() != null;
			mBookmarkBtn.setEnabled(enabled);
			mBookmarkBtn.setActivated(enabled && mActivity.hasBookmark(mActivity.getCurrRawPageIdx()));
		}
	}

	/** the pages changed (page-by-page download) */
	public void notifyDataSetChanged()
	{
		refreshState();
	}

	/** a new page is on screen, e.g. a search result's: the search cloud gives way to it */
	public void onPdfPageChanged(int[] rawPageIdx)
	{
		mCurrRawPageIdx = rawPageIdx;
		hideClouds();
		refreshState();
	}

	/** whether the page is on screen */
	public boolean isCurrentPage(PdfRawPage page)
	{
		if (mCurrRawPageIdx != null)
			for (int idx : mCurrRawPageIdx)
				if (idx == page.getIdx())
					return true;
		return false;
	}

	/** the printed page numbers as text, e.g. "S. 3" or "S. 4-5" */
	public String getFormatPageNoString(int[] logicalPageNo)
	{
		if (logicalPageNo.length == 1)
			return String.format(mSinglePageFormatStr, logicalPageNo[0]);
		return String.format(mDoublePageFormatStr, logicalPageNo[0], logicalPageNo[1]);
	}

	/** the label of a page thumbnail */
	public String formatThumbPageIdxText(int[] pageNumbers)
	{
		return getFormatPageNoString(pageNumbers);
	}

	protected SendPageByMailRequest createSendPageByMailRequest(File[] files, int[] currPageIdx)
	{
		return new SendPageByMailRequest(files, currPageIdx);
	}

	/**
	 * Sends pages as images by e-mail: gets each file as it is rendered (PdfTileManager.requestRenderToFile), then
	 * offers them to an e-mail app. The blocking progress it is shown with may cancel it.
	 */
	public class SendPageByMailRequest implements PdfTileFileListener, DialogInterface.OnCancelListener
	{
		protected final File[] mFiles;
		protected final int[] mPageNo;
		protected int mReady;
		protected boolean mFailed;
		protected volatile boolean mCancelled;

		/** files: where the pages are rendered to; pageNo: their printed page numbers (for the subject) */
		public SendPageByMailRequest(File[] files, int[] pageNo)
		{
			mFiles = files;
			mPageNo = pageNo;
			for (File f : files)
				f.getParentFile().mkdirs();
		}

		protected String getSubject(int[] logicalPageNo)
		{
			return mActivity.getPdfTitle() + ", " + getFormatPageNoString(logicalPageNo);
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			mCancelled = true;
		}

		@Override
		public synchronized void onPdfTileFileReady(File file, int width, int height)
		{
			if (file == null)
				mFailed = true;
			if (++mReady < mFiles.length)
				return;

			mActivity.hideBlockingProgress();
			if (mCancelled)
				return;
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mFailed)
						mActivity.showMsgOkDialog(0, R.string.pdf_share_page_failed, R.string.OK, null);
					else
						send();
				}
			});
		}

		protected void send()
		{
			ArrayList<Uri> uris = new ArrayList<>();
			for (File f : mFiles)
				uris.add(FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".pdfmedia", f));

			Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_SUBJECT, getSubject(mPageNo));
			if (uris.size() == 1)
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			else
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mActivity.startActivity(Intent.createChooser(intent, null));
		}
	}

	/** true if the result was the overlay's: back from the article view, the reader shows the article's page */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != PdfArticleViewActivity.REQUEST_SHOW_ARTICLE)
			return false;
		if (resultCode > 0)
			mActivity.selectRawPageIdx(new int[] { resultCode - 1 }, false);
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v == mBookmarkBtn)
		{
			int[] pages = mActivity.getCurrRawPageIdx();
			if (mActivity.hasBookmark(pages))
				mActivity.unsetBookmark(pages);
			else
				mActivity.setBookmark(pages);
			refreshState();
		}
		else if (v == mSearchOptBtn && mSearchCloud != null)
		{
			if (mSearchCloud.getVisibility() == View.VISIBLE)
			{
				hideClouds();
			}
			else
			{
				mSearchCloud.setVisibility(View.VISIBLE);
				mSearchEdit.requestFocus();
			}
		}
	}
}
