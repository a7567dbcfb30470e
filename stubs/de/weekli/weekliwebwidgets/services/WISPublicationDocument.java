package de.weekli.weekliwebwidgets.services;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the Weekli web-widget SDK: a publication ("Beilage") stored offline.
 */
public class WISPublicationDocument extends WISDocument
{
	WISPublicationDocument(JSONObject json, File dir) throws JSONException
	{
		super(json, dir, "onlineFrom", "onlineTo");
	}

	/** @return the first day of its time online */
	public String getOnlineFrom()
	{
		return mFrom;
	}

	/** @return the last day of its time online */
	public String getOnlineTo()
	{
		return mTo;
	}
}
