package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfRawPage;

/**
 * The pages of an issue and their text, for the full-text search.
 */
public interface PdfTextSearchProvider
{
	boolean isSearchAvailable();

	int getPageCount();

	/** the page's text, null if it is not available (yet) */
	String getPageText(int rawIdx);

	PdfRawPage getPage(int rawIdx);
}
