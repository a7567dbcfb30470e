package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;

import org.json.JSONObject;

/**
 * A bookmark kept in the cloud: a page of an issue, or a cut-out of it. Its JSON is the cloud's: {"issueId",
 * "groupId", "releaseDate" (millis), "rawPageIdx", "cutOut" (the cut-out as base64 PNG; absent for a page)}.
 */
public class CloudBookmark
{
	protected final JSONObject mJson;

	public CloudBookmark(JSONObject json)
	{
		mJson = json;
	}

	/** the issue, null if the app's state does not know it */
	public PdfDocument getPdfDocument()
	{
		AppState state = App.get().getState();
		return state != null && state.getPdfPlaces() != null ? state.getPdfPlaces().findDocumentById(getIssueId()) : null;
	}

	public int getIssueId()
	{
		return mJson.optInt("issueId");
	}

	public int getRawPageIdx()
	{
		return mJson.optInt("rawPageIdx");
	}

	public JSONObject toJSONObject()
	{
		return mJson;
	}
}
