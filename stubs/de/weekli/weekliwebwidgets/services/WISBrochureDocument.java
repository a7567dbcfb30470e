package de.weekli.weekliwebwidgets.services;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the Weekli web-widget SDK: a brochure ("Prospekt") stored offline.
 */
public class WISBrochureDocument extends WISDocument
{
	WISBrochureDocument(JSONObject json, File dir) throws JSONException
	{
		super(json, dir, "validFrom", "validTo");
	}

	/** @return the first day of its validity */
	public String getValidFrom()
	{
		return mFrom;
	}

	/** @return the last day of its validity */
	public String getValidTo()
	{
		return mTo;
	}
}
