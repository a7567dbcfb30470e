/*
 * Opens one PDF file with pdfbox-android and supplies page sizes, bitmaps and text. load must
 * succeed before rendering or text extraction; it builds the page table through setPages, and on
 * failure it closes the document. All document access is synchronized on the instance, and once
 * closeFile runs, renderPage and getPageText return null.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.p4p.App;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;

/**
 * A PDF file, read and rendered with pdfbox-android.
 */
public class PDFCore extends PdfLib
{
	protected final int mMaxMemMB;
	protected PDDocument mDocument;
	protected PDFRenderer mRenderer;

	public PDFCore(String absPath, int maxMemMB)
	{
		mPdfFilePath = absPath;
		mMaxMemMB = maxMemMB;
	}

	@Override
	public synchronized boolean load()
	{
		try
		{
			if (!PDFBoxResourceLoader.isReady())
				PDFBoxResourceLoader.init(App.get());

			// The limit is shifted left by 20 to get bytes, so 64 MB becomes 67,108,864 bytes of
			// memory before pdfbox falls back to temporary files.
			mDocument = PDDocument.load(new File(mPdfFilePath), MemoryUsageSetting.setupMixed((long) mMaxMemMB << 20));
			mRenderer = new PDFRenderer(mDocument);

			PdfRawPage[] pages = new PdfRawPage[mDocument.getNumberOfPages()];
			for (int i = 0; i < pages.length; ++i)
			{
				PDPage page = mDocument.getPage(i);
				// A page rotated by 90 or 270 degrees swaps its sides, so a 595x842 crop box
				// rotated 90 becomes 842x595 and counts as a double page.
				boolean turned = page.getRotation() % 180 != 0;
				float w = page.getCropBox().getWidth();
				float h = page.getCropBox().getHeight();
				pages[i] = new PdfRawPage(i, turned ? h : w, turned ? w : h);
			}
			setPages(pages);
			return true;
		}
		catch (Throwable t)
		{
			closeFile(true);
			return false;
		}
	}

	@Override
	public synchronized Bitmap renderPage(int rawIdx, int width, int height)
	{
		if (mRenderer == null)
			return null;
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// pdfbox fills the page with the paint first
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			PdfRawPage page = mPages[rawIdx];
			// The scale for each axis is pixels per point: 1190 pixels for a 595 pt wide page
			// gives 2.0.
			mRenderer.renderPageToGraphics(rawIdx, paint, new Canvas(bitmap), width / page.getWidth(), height / page.getHeight());
			return bitmap;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	@Override
	public synchronized String getPageText(int rawIdx)
	{
		if (mDocument == null)
			return null;
		try
		{
			PDFTextStripper stripper = new PDFTextStripper();
			// PDFTextStripper counts pages from 1, so raw index 0 is page 1.
			stripper.setStartPage(rawIdx + 1);
			stripper.setEndPage(rawIdx + 1);
			return stripper.getText(mDocument);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	@Override
	public File getPdfDir()
	{
		return new File(mPdfFilePath).getParentFile();
	}

	@Override
	public synchronized void closeFile(boolean releaseAll)
	{
		try
		{
			if (mDocument != null)
				mDocument.close();
		}
		catch (Throwable t)
		{
		}
		// These are cleared even if close threw, so later calls return null.
		mDocument = null;
		mRenderer = null;
	}
}
