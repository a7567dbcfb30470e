package com.obnomex.pdf.engine.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches a phrase (case-insensitive, any white space between its words) in the provider's pages, one after the
 * other on a thread of its own. Each page with the phrase gives one result, which goes to the controller at once
 * (pdfTextSearchOnNewResults); at the end the controller gets them all (pdfTextSearchOnSearchCompleted), unless the
 * task was cancelled. Pages whose text is not available are left out.
 */
public class PdfTextSearchTask implements Runnable
{
	/** characters of context on each side of a hit */
	protected static final int CONTEXT_CHARS = 40;

	protected final PdfTextSearchProvider mProvider;
	protected final String mSearchPhrase;
	protected final PdfTextSearchController mController;
	protected volatile boolean mCancelled;

	public PdfTextSearchTask(PdfTextSearchProvider provider, String searchPhrase, PdfTextSearchController controller)
	{
		mProvider = provider;
		mSearchPhrase = searchPhrase;
		mController = controller;
	}

	public String getSearchPhrase()
	{
		return mSearchPhrase;
	}

	public void start()
	{
		new Thread(this, "PdfTextSearchTask").start();
	}

	public void cancel()
	{
		mCancelled = true;
	}

	@Override
	public void run()
	{
		Pattern pattern = Pattern.compile(Pattern.quote(mSearchPhrase).replace(" ", "\\E\\s+\\Q"),
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		List<PdfTextSearchResult> results = new ArrayList<>();
		for (int i = 0; i < mProvider.getPageCount() && !mCancelled; i++)
		{
			mController.mCurrentScanTargetLogicalPageNo = mProvider.getPage(i).getLogicalPageNumber();
			String text = mProvider.getPageText(i);
			if (text == null)
				continue;
			Matcher hit = pattern.matcher(text);
			if (!hit.find())
				continue;
			PdfTextSearchResult result = new PdfTextSearchResult(mProvider.getPage(i), resultText(text, hit.start(), hit.end()));
			results.add(result);
			mController.pdfTextSearchOnNewResults(this, Collections.singletonList(result), results);
		}
		if (!mCancelled)
			mController.pdfTextSearchOnSearchCompleted(this, results);
	}

	/** the hit with its context on one line, as HTML */
	protected String resultText(String text, int start, int end)
	{
		int from = Math.max(0, start - CONTEXT_CHARS);
		int to = Math.min(text.length(), end + CONTEXT_CHARS);
		return (from > 0 ? "…" : "") + html(text.substring(from, start)) + "<b>" + html(text.substring(start, end)) + "</b>"
				+ html(text.substring(end, to)) + (to < text.length() ? "…" : "");
	}

	private static String html(String text)
	{
		return TextUtils.htmlEncode(text.replaceAll("\\s+", " "));
	}
}
