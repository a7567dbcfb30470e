package com.obnomex.pdf.engine;

/**
 * One page of the PDF as the engine has it (raw index = page index in the file, or in the page-by-page folder).
 * A double page (wider than high) takes two logical page indices.
 */
public class PdfRawPage
{
	protected final int mIdx;
	protected final float mWidth;
	protected final float mHeight;
	protected int[] mLogicalPageIdx;

	public PdfRawPage(int idx, float width, float height)
	{
		mIdx = idx;
		mWidth = width;
		mHeight = height;
	}

	void setFirstLogicalPageIdx(int firstLogicalPageIdx)
	{
		mLogicalPageIdx = isDoublePage() ? new int[] { firstLogicalPageIdx, firstLogicalPageIdx + 1 } : new int[] { firstLogicalPageIdx };
	}

	public int getIdx()
	{
		return mIdx;
	}

	/** in points */
	public float getWidth()
	{
		return mWidth;
	}

	/** in points */
	public float getHeight()
	{
		return mHeight;
	}

	public boolean isDoublePage()
	{
		return mWidth > mHeight;
	}

	public boolean isSinglePage()
	{
		return !isDoublePage();
	}

	public int[] getLogicalPageIdx()
	{
		return mLogicalPageIdx;
	}

	/** the printed page numbers */
	public int[] getLogicalPageNumber()
	{
		int[] numbers = new int[mLogicalPageIdx.length];
		for (int i = 0; i < numbers.length; ++i)
			numbers[i] = mLogicalPageIdx[i] + 1;
		return numbers;
	}
}
