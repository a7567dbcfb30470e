package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * A pager page showing a PdfView of the reader's view page at its position.
 */
public class PdfViewPageFragment extends PageFragment
{
	protected static final String ARG_POSITION = "position";

	protected PdfViewPage mPage;
	protected PdfView mPdfView;

	public static PdfViewPageFragment createForPosition(int position)
	{
		PdfViewPageFragment fragment = new PdfViewPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	/** the view page at this fragment's position; null while the reader has no pages */
	public PdfViewPage getPage()
	{
		if (mPage == null && PdfReaderActivity.get() != null)
			mPage = PdfReaderActivity.get().getViewPage(requireArguments().getInt(ARG_POSITION));
		return mPage;
	}

	@Override
	public PdfViewPage getViewPage()
	{
		return getPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mPdfView = new PdfView(inflater.getContext(), getPage());
		return mPdfView;
	}

	public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx)
	{
		return PdfReaderActivity.get().getPdfMediaForPage(rawPageIdx);
	}

	public boolean isCutModeActive()
	{
		return mPdfView != null && mPdfView.isCutModeActive();
	}

	/** the next drag on the page chooses a rectangle that is bookmarked as a cut-out */
	public void initCutRectMode()
	{
		if (mPdfView != null)
			mPdfView.startCutMode(false);
	}

	/** the next drag on the page draws a shape that is bookmarked as a cut-out */
	public void initCutFreeShapeMode()
	{
		if (mPdfView != null)
			mPdfView.startCutMode(true);
	}

	@Override
	public void onDeselected(PageFragment next)
	{
		if (isCutModeActive())
			mPdfView.finishCutMode(PdfReaderActivity.CUT_MODE_BTN_CANCEL);
	}

	@Override
	public boolean onBackPressed()
	{
		if (!isCutModeActive())
			return false;
		mPdfView.finishCutMode(PdfReaderActivity.CUT_MODE_BTN_CANCEL);
		return true;
	}
}
