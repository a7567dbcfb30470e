package com.obnomex.p4p.cloud;

import com.obnomex.p4p.model.PdfDocument;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of an issue kept in the cloud (the last read page or a bookmark).
 */
public class CloudBookmark
{
	protected final PdfDocument mPdfDocument;
	protected final int mRawPageIdx;

	public CloudBookmark(PdfDocument doc, int rawPageIdx)
	{
		mPdfDocument = doc;
		mRawPageIdx = rawPageIdx;
	}

	public PdfDocument getPdfDocument()
	{
		return mPdfDocument;
	}

	public int getRawPageIdx()
	{
		return mRawPageIdx;
	}

	public JSONObject toJSONObject()
	{
		try
		{
			return new JSONObject().put("docId", mPdfDocument.getId()).put("rawPageIdx", mRawPageIdx);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
