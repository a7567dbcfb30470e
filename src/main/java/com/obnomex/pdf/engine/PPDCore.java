package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.PdfReaderActivity;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An issue delivered page by page: a folder with PagesMap.json ({"pageCount": N}) where raw page i is the single-page
 * PDF <i+1>.pdf once PdfPPDService has downloaded it (its PPD page number is i+1).
 */
public class PPDCore extends PdfLib
{
	/** size of the pages as long as none is downloaded (A4, in points) */
	protected static final float DEFAULT_PAGE_WIDTH = 595;
	protected static final float DEFAULT_PAGE_HEIGHT = 842;
	/** memory for each opened single-page PDF before pdfbox uses temp files */
	protected static final int PAGE_FILE_MAX_MEM_MB = 16;

	protected final File mDir;
	protected PDFCore[] mPageFiles;
	protected boolean[] mAvailable;

	public PPDCore(File dir)
	{
		mDir = dir;
		mPdfFilePath = dir.getAbsolutePath();
	}

	@Override
	public synchronized boolean load()
	{
		try
		{
			String json = new String(Files.readAllBytes(new File(mDir, "PagesMap.json").toPath()), StandardCharsets.UTF_8);
			int count = new JSONObject(json).getInt("pageCount");
			mPageFiles = new PDFCore[count];
			mAvailable = new boolean[count];

			// every page gets the size of the first page already downloaded
			float w = DEFAULT_PAGE_WIDTH;
			float h = DEFAULT_PAGE_HEIGHT;
			for (int i = 0; i < count; ++i)
			{
				PDFCore pageFile = getPageFile(i);
				if (pageFile != null)
				{
					w = pageFile.getPage(0).getWidth();
					h = pageFile.getPage(0).getHeight();
					break;
				}
			}

			PdfRawPage[] pages = new PdfRawPage[count];
			for (int i = 0; i < count; ++i)
				pages[i] = new PdfRawPage(i, w, h);
			setPages(pages);
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/** the page's single-page PDF, opened on first use; null while it is not downloaded */
	protected PDFCore getPageFile(int rawIdx)
	{
		if (mPageFiles[rawIdx] == null && isPageReady(getPPDPageNo(rawIdx)))
		{
			PDFCore pageFile = new PDFCore(new File(mDir, getPPDPageNo(rawIdx) + ".pdf").getAbsolutePath(), PAGE_FILE_MAX_MEM_MB);
			if (pageFile.load() && pageFile.getPageCount() > 0)
				mPageFiles[rawIdx] = pageFile;
		}
		return mPageFiles[rawIdx];
	}

	/** the page's number for PdfPPDService, -1 if there is no such page */
	public int getPPDPageNo(int rawPageIdx)
	{
		return rawPageIdx >= 0 && rawPageIdx < mPageFiles.length ? rawPageIdx + 1 : -1;
	}

	public boolean isPageReady(int ppdPageNo)
	{
		return new File(mDir, ppdPageNo + ".pdf").exists();
	}

	/** PdfPPDService's map of downloaded pages: a page that has come in since is drawn */
	public void updateSingleFilesAvailabilityMap(boolean[] available)
	{
		boolean newPage = false;
		synchronized (this)
		{
			for (int i = 0; i < available.length && i < mAvailable.length; ++i)
			{
				newPage |= available[i] && !mAvailable[i];
				mAvailable[i] = available[i];
			}
		}

		PdfReaderActivity reader = PdfReaderActivity.get();
		if (newPage && reader != null)
			reader.postInvalidate(0);
	}

	@Override
	public synchronized Bitmap renderPage(int rawIdx, int width, int height)
	{
		PDFCore pageFile = getPageFile(rawIdx);
		return pageFile == null ? null : pageFile.renderPage(0, width, height);
	}

	@Override
	public synchronized String getPageText(int rawIdx)
	{
		PDFCore pageFile = getPageFile(rawIdx);
		return pageFile == null ? null : pageFile.getPageText(0);
	}

	@Override
	public File getPdfDir()
	{
		return mDir;
	}

	@Override
	public synchronized void closeFile(boolean releaseAll)
	{
		for (int i = 0; mPageFiles != null && i < mPageFiles.length; ++i)
		{
			if (mPageFiles[i] != null)
				mPageFiles[i].closeFile(releaseAll);
			mPageFiles[i] = null;
		}
	}
}
