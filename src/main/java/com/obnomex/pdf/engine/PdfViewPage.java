package com.obnomex.pdf.engine;

/**
 * One item of the reader's pager: one raw page, or two single pages side by side (a landscape spread).
 */
public class PdfViewPage
{
	protected final PdfRawPage mPage1;
	protected final PdfRawPage mPage2;
	protected final int[] mLogicalPageIdx;
	/** the ad unit that a custom page (no PDF page) shows */
	protected final String mAdUnitId;

	public PdfViewPage(PdfRawPage page, int firstLogicalPageIdx)
	{
		this(page, null, firstLogicalPageIdx);
	}

	public PdfViewPage(PdfRawPage page1, PdfRawPage page2, int firstLogicalPageIdx)
	{
		mPage1 = page1;
		mPage2 = page2;
		mAdUnitId = null;
		int count = page1.getLogicalPageIdx().length + (page2 == null ? 0 : page2.getLogicalPageIdx().length);
		mLogicalPageIdx = new int[count];
		for (int i = 0; i < count; ++i)
			mLogicalPageIdx[i] = firstLogicalPageIdx + i;
	}

	/** a custom page showing the ad unit, made for the view position viewIdx; idx are its (custom) indices */
	public PdfViewPage(int viewIdx, int[] idx, String adUnitId)
	{
		mPage1 = null;
		mPage2 = null;
		mLogicalPageIdx = idx;
		mAdUnitId = adUnitId;
	}

	public PdfRawPage getPage1()
	{
		return mPage1;
	}

	public PdfRawPage getPage2()
	{
		return mPage2;
	}

	public boolean isCustomPage()
	{
		return mPage1 == null;
	}

	public int[] getRawPageIdx()
	{
		return mPage2 == null ? new int[] { mPage1.getIdx() } : new int[] { mPage1.getIdx(), mPage2.getIdx() };
	}

	public int[] getLogicalPageIdx()
	{
		return mLogicalPageIdx;
	}

	/** the printed page numbers */
	public int[] getLogicalPageNo()
	{
		int[] numbers = new int[mLogicalPageIdx.length];
		for (int i = 0; i < numbers.length; ++i)
			numbers[i] = mLogicalPageIdx[i] + 1;
		return numbers;
	}

	public int getNextLogicalPageIdx()
	{
		return mLogicalPageIdx[0] + mLogicalPageIdx.length;
	}
}
