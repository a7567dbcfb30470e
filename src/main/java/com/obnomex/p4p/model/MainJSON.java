/*
 * Loads the server's main JSON from a stream and exposes its parts. The whole body is read into
 * memory and parsed as UTF-8. PdfPlaces and HelloMessage are built once per load, while the other
 * getters read mJson again on each call.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.P4PDataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The server's main JSON: the app's configuration, messages, groups and issues.
 */
public class MainJSON extends P4PDataSource.DataSourceObject
{
	/**
	 * Starts as an empty object, so the getters return their defaults before any load.
	 */
	protected JSONObject mJson = new JSONObject();
	protected PdfPlaces mPdfPlaces;
	protected HelloMessage mHelloMessage;

	@Override
	public void loadStateFromOriginalStream(long bodyContentLength, InputStream originalStream) throws IOException, ParseException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = originalStream.read(buffer, 0, buffer.length)) >= 0)
			out.write(buffer, 0, read);
		try
		{
			mJson = new JSONObject(out.toString("UTF-8"));
		}
		catch (JSONException e)
		{
			// The parse error becomes a ParseException at offset 0; mJson, mPdfPlaces and
			// mHelloMessage then keep their previous values.
			throw new ParseException(e.getMessage(), 0);
		}
		// optJSONArray gives null when a key is missing or its value is not an array.
		mPdfPlaces = new PdfPlaces(mJson.optJSONArray("groups"), mJson.optJSONArray("documents"));
		JSONObject hello = mJson.optJSONObject("helloMessage");
		// Null when there is no "helloMessage" object; callers must check for it.
		mHelloMessage = hello != null ? new HelloMessage(hello) : null;
	}

	public PdfPlaces getPdfPlaces()
	{
		return mPdfPlaces;
	}

	public HelloMessage getHelloMessageObject()
	{
		return mHelloMessage;
	}

	/** feedback e-mail address by country code */
	public Map<String, String> getFeedbackEmails()
	{
		Map<String, String> emails = new HashMap<>();
		JSONObject json = mJson.optJSONObject("feedbackEmails");
		// A missing "feedbackEmails" object leaves the iterator null and gives an empty map.
		for (Iterator<String> it = json != null ? json.keys() : null; it != null && it.hasNext(); )
		{
			String country = it.next();
			emails.put(country, json.optString(country));
		}
		return emails;
	}

	public String getUpdateText()
	{
		// Gives "" when the key is missing, while getAndroidMinVersion gives null.
		return mJson.optString("updateText");
	}

	public String getAndroidStoreLink()
	{
		return mJson.optString("androidStoreLink");
	}

	/** app versions below this one must be updated */
	public String getAndroidMinVersion()
	{
		return mJson.optString("androidMinVersion", null);
	}

	/** the app's parameters ("parameters": {name: string}) */
	public Map<String, Object> getParameters()
	{
		Map<String, Object> params = new HashMap<>();
		JSONObject json = mJson.optJSONObject("parameters");
		for (Iterator<String> it = json != null ? json.keys() : null; it != null && it.hasNext(); )
		{
			String name = it.next();
			// Values keep their JSON types, for example a number stays an Integer; a JSON null is
			// stored as JSONObject.NULL.
			params.put(name, json.opt(name));
		}
		return params;
	}

	/** a parameter as a string, or null */
	public String getParameter(String name)
	{
		Object value = getParameters().get(name);
		// Rebuilds the whole map on each call; 3 becomes "3", and a JSON null becomes "null", not
		// null.
		return value != null ? value.toString() : null;
	}

	public JSONArray getInappMessages()
	{
		return mJson.optJSONArray("inappMessages");
	}
}
