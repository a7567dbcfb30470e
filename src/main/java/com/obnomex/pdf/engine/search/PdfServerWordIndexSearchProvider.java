package com.obnomex.pdf.engine.search;

import android.util.Log;

import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * The search in the word index that the server delivers with an issue: "wordindex.json" in the issue folder,
 * {"&lt;lower-case word&gt;": [rawIdx, …], …}. A page's text is the index's words on that page.
 */
public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider
{
	public static final String TAG = "PdfServerWordIndex";

	protected final File mIndexFile;
	protected final PdfLib mLib;
	protected String[] mPageTexts;

	public PdfServerWordIndexSearchProvider(File pdfDir, PdfLib lib)
	{
		mIndexFile = new File(pdfDir, "wordindex.json");
		mLib = lib;
	}

	@Override
	public boolean isSearchAvailable()
	{
		return mIndexFile.isFile();
	}

	@Override
	public int getPageCount()
	{
		return mLib.getPageCount();
	}

	@Override
	public PdfRawPage getPage(int rawIdx)
	{
		return mLib.getPage(rawIdx);
	}

	@Override
	public synchronized String getPageText(int rawIdx)
	{
		if (mPageTexts == null)
			mPageTexts = readIndex();
		return mPageTexts != null && rawIdx >= 0 && rawIdx < mPageTexts.length ? mPageTexts[rawIdx] : null;
	}

	/** the words of each page, one a line; null if the index can't be read */
	protected String[] readIndex()
	{
		try
		{
			JSONObject index = new JSONObject(new String(Files.readAllBytes(mIndexFile.toPath()), StandardCharsets.UTF_8));
			StringBuilder[] pages = new StringBuilder[getPageCount()];
			for (int i = 0; i < pages.length; i++)
				pages[i] = new StringBuilder();
			Iterator<String> words = index.keys();
			while (words.hasNext())
			{
				String word = words.next();
				JSONArray pageIdx = index.getJSONArray(word);
				for (int i = 0; i < pageIdx.length(); i++)
				{
					int rawIdx = pageIdx.getInt(i);
					if (rawIdx >= 0 && rawIdx < pages.length)
						pages[rawIdx].append(word).append('\n');
				}
			}
			String[] texts = new String[pages.length];
			for (int i = 0; i < pages.length; i++)
				texts[i] = pages[i].toString();
			return texts;
		}
		catch (IOException | JSONException e)
		{
			Log.w(TAG, "word index not readable: " + mIndexFile, e);
			return null;
		}
	}
}
