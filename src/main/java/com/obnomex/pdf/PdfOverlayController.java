package com.obnomex.pdf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.search.PdfTextSearchController;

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

	public PdfOverlayController()
	{
		mActivity = PdfReaderActivity.get();
		mOverlay = init();
	}

	/** finds the overlay's views and binds them; returns the overlay */
	protected View init()
	{
		View overlay = mActivity.findViewById(R.id.pdfReaderOverlayViewContainer);

		TextView title = (TextView) mActivity.findViewById(R.id.pdfOverlayTitle);
		if (title != null)
			title.setText(mActivity.getPdfTitle());

		mBookmarkBtn = mActivity.findViewById(R.id.pdfOverlayBookmarkBtn);
		if (mBookmarkBtn != null)
			mBookmarkBtn.setOnClickListener(this);

		mSearchCloud = mActivity.findViewById(R.id.pdfSearchCloud);
		mSearchEdit = (EditText) mActivity.findViewById(R.id.pdfSearchEditText);
		mSearchResults = (ListView) mActivity.findViewById(R.id.pdfSearchResultsList);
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
		if (mOverlay != null)
			mOverlay.setVisibility(View.VISIBLE);
		refreshState();
		onShow();
	}

	public void hide()
	{
		hideClouds();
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
		hideClouds();
		refreshState();
	}

	/** true if the result was the overlay's */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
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
