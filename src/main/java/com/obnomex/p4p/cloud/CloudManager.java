package com.obnomex.p4p.cloud;

import com.obnomex.p4p.C;

/**
 * The app's cloud data (with C.USES_CLOUD): synchronized with the server when the app state is loaded. An app sets the
 * factory that creates it.
 */
public class CloudManager
{
	private static CloudManagerFactory mFactory = new CloudManagerFactory();
	private static CloudManager mInstance;

	public static void setFactory(CloudManagerFactory factory)
	{
		mFactory = factory;
		mInstance = null;
	}

	public static synchronized CloudManager get()
	{
		if (mInstance == null)
			mInstance = mFactory.create();
		return mInstance;
	}

	/** sends and fetches the cloud data in the background */
	public void synchronize()
	{
		if (C.USES_CLOUD_BOOKMARKS)
			CloudBookmarksManager.get().synchronize();
	}
}
