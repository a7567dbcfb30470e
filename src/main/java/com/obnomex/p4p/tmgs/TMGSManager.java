package com.obnomex.p4p.tmgs;

/**
 * The TMGS part's entry: set up with the app's callback once the archive is loaded.
 */
public class TMGSManager
{
	private static TMGSManager mInstance;
	private final TMGSAppCallback mAppCallback;

	private TMGSManager(TMGSAppCallback callback)
	{
		mAppCallback = callback;
	}

	public static void init(TMGSAppCallback callback)
	{
		mInstance = new TMGSManager(callback);
	}

	public static TMGSManager get()
	{
		return mInstance;
	}

	public TMGSAppCallback getAppCallback()
	{
		return mAppCallback;
	}
}
