package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;

import java.util.Collections;
import java.util.List;

/**
 * The app's state after an init: the server's main JSON and how it was loaded.
 * Status codes: 1 = loaded from the server, 2 = loaded from the cache, 100 = the app version is too old (forced
 * update), -1 = network error, -1000 = loading error.
 */
public class AppState
{
	public static final int STATUS_LOADED = 1;
	public static final int STATUS_LOADED_FROM_CACHE = 2;
	public static final int STATUS_FORCED_UPDATE = 100;
	public static final int STATUS_NETWORK_ERROR = -1;
	public static final int STATUS_LOADING_ERROR = -1000;

	protected final MainJSON mMainJSON;
	protected int mStatusCode;
	protected boolean mValid = true;

	public AppState(MainJSON mainJSON, int statusCode)
	{
		mMainJSON = mainJSON;
		mStatusCode = statusCode;
	}

	public MainJSON getMainJSON()
	{
		return mMainJSON;
	}

	public PdfPlaces getPdfPlaces()
	{
		return mMainJSON != null ? mMainJSON.getPdfPlaces() : null;
	}

	public List<? extends PdfDocument> getStartPageDocs()
	{
		return mMainJSON != null ? mMainJSON.getPdfPlaces().getDocuments() : Collections.<PdfDocument>emptyList();
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public void setStatusCode(int statusCode)
	{
		mStatusCode = statusCode;
	}

	/** the state was restored from the cache, not loaded from the server */
	public boolean isRestoredState()
	{
		return mStatusCode == STATUS_LOADED_FROM_CACHE;
	}

	/** the state holds the server's data and was not invalidated */
	public boolean isValid()
	{
		return mValid && mMainJSON != null && mStatusCode != STATUS_FORCED_UPDATE;
	}

	/** the next init loads the state again */
	public void invalidate()
	{
		mValid = false;
	}
}
