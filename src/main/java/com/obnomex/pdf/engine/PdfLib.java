package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchProvider;

import java.io.File;

/**
 * An opened PDF issue: its pages, their sizes, their rendering and their text.
 */
public abstract class PdfLib implements PdfTextSearchProvider
{
	protected String mPdfFilePath;
	protected PdfRawPage[] mPages = new PdfRawPage[0];

	/** opens the issue; synchronous (runs in the background) */
	public abstract boolean load();

	/** the whole page scaled to width x height; null if the page is not available (yet) */
	public abstract Bitmap renderPage(int rawIdx, int width, int height);

	/** null if the page is not available (yet) */
	public abstract String getPageText(int rawIdx);

	public abstract File getPdfDir();

	/** releases the file; PdfReaderActivity calls it with true when it leaves the reader */
	public abstract void closeFile(boolean releaseAll);

	/** numbers the logical pages: a double page takes two logical indices */
	protected void setPages(PdfRawPage[] pages)
	{
		int logicalPageIdx = 0;
		for (PdfRawPage page : pages)
		{
			page.setFirstLogicalPageIdx(logicalPageIdx);
			logicalPageIdx += page.getLogicalPageIdx().length;
		}
		mPages = pages;
	}

	public String getPdfFilePath()
	{
		return mPdfFilePath;
	}

	@Override
	public int getPageCount()
	{
		return mPages.length;
	}

	@Override
	public PdfRawPage getPage(int rawIdx)
	{
		return mPages[rawIdx];
	}

	public PdfRawPage[] getAllPages()
	{
		return mPages;
	}

	@Override
	public boolean isSearchAvailable()
	{
		return true;
	}
}
