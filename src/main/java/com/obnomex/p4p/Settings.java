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

	private String[] mSupportedLanguages = {"de"};

	/** the app's languages; the first is used where the device's language is not among them */
	public void setSupportedLanguages(String[] languages)
	{
		mSupportedLanguages = languages;
	}

	public String getLanguage()
	{
		String language = Locale.getDefault().getLanguage();
		for (String supported : mSupportedLanguages)
		{
			if (supported.equals(language))
				return language;
		}
		return mSupportedLanguages[0];
	}

	/** the MD5 hash of the text in lower-case hex */
	public static String calculateMD5(String text)
	{
		try
		{
			byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new java.math.BigInteger(1, digest));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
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

	/** the locale of the user's country (the store's prices are for it) */
	public Locale getLocaleForCountryCode()
	{
		return new Locale(Locale.getDefault().getLanguage(), getCountryCode());
	}
}
