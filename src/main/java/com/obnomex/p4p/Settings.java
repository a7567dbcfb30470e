package com.obnomex.p4p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.p4plib.R;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * User and device settings: the server's address (pref "serverUrl", by default R.string.p4pServerUrl, on this
 * machine), the App-ID and ids for feedback.
 */
public class Settings
{
	public static String DEFAULT_COUNTRY_CODE = "DE";
	private static final Settings mInstance = new Settings();

	public static Settings get()
	{
		return mInstance;
	}

	/** base URL of the content server, ending with '/' */
	public String getServerUrl()
	{
		return App.getPreferences().getString("serverUrl", App.get().getString(R.string.p4pServerUrl));
	}

	private String getOrCreateId(String pref)
	{
		String id = App.getPreferences().getString(pref, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			App.editPreferences().putString(pref, id).commit();
		}
		return id;
	}

	/** the user's App-ID, which identifies the purchases of this install */
	public String getAppId()
	{
		return getOrCreateId("appId");
	}

	public String getUDIDForFeedback()
	{
		return getOrCreateId("udid");
	}

	/** now */
	public Date getTime()
	{
		return new Date();
	}

	public static boolean hasNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public String getCountryCode()
	{
		String country = Locale.getDefault().getCountry();
		return country.length() > 0 ? country : DEFAULT_COUNTRY_CODE;
	}
}
