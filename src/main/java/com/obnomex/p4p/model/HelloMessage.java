/*
 * Reads the message texts of the main JSON's "helloMessage" object. It records in the preferences,
 * under "helloMessageShown_" plus the key, the last text shown for each key. A message counts as
 * due when its text differs from that stored text.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The hello, update, end-of-life and first-start messages of the main JSON. A message counts as shown once its text
 * was shown.
 */
public class HelloMessage
{
	protected JSONObject mJson;

	public HelloMessage(JSONObject json)
	{
		mJson = json;
	}

	private String get(String key)
	{
		// Gives null for a missing key and for JSON null; other values are returned as strings.
		return mJson.isNull(key) ? null : mJson.optString(key, null);
	}

	private boolean shouldShow(String key)
	{
		String msg = get(key);
		// Compares the text itself, so a changed text is due again: after "Hi" has been shown, a
		// new "Hello" counts as unshown. An empty text is never due.
		return msg != null && msg.length() > 0 && !msg.equals(App.getPreferences().getString("helloMessageShown_" + key, null));
	}

	private void setShowed(String key)
	{
		// Stores the current text; apply writes to disk asynchronously.
		App.editPreferences().putString("helloMessageShown_" + key, get(key)).apply();
	}

	public String getNormalMessage()
	{
		return get("normal");
	}

	public String getUpdateMessage()
	{
		return get("update");
	}

	public String getEolMessage()
	{
		return get("eol");
	}

	public String getFirstStartMessage()
	{
		return get("firstStart");
	}

	public boolean shouldShowNormalMessage()
	{
		return shouldShow("normal");
	}

	public boolean shouldShowUpdateMessage()
	{
		return shouldShow("update");
	}

	public boolean shouldShowEolMessage()
	{
		return shouldShow("eol");
	}

	public void setNormalMessageShowed()
	{
		setShowed("normal");
	}

	public void setUpdateMessageShowed()
	{
		setShowed("update");
	}

	public void setEolMessageShowed()
	{
		setShowed("eol");
	}
}
