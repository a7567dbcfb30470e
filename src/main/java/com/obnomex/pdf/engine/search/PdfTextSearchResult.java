package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfRawPage;

/**
 * A hit of the full-text search: the page and the text around the hit.
 */
public class PdfTextSearchResult
{
	protected final PdfRawPage mPage;
	protected final String mResultText;

	public PdfTextSearchResult(PdfRawPage page, String resultText)
	{
		mPage = page;
		mResultText = resultText;
	}

	public PdfRawPage getPage()
	{
		return mPage;
	}

	/** HTML: the text around the hit, the hit in bold */
	public String getResultText()
	{
		return mResultText;
	}
}
