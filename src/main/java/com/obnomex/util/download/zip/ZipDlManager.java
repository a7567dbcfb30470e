/*
 * Holds the one current manager, which maps each issue name to a single ZipDir and runs their
 * downloads on a shared pool. Until init is called, get returns an inactive manager with no
 * folder; each init stops the old manager's downloads and swaps in a new one.
 */
package com.obnomex.util.download.zip;

import android.content.Context;

import com.obnomex.p4p.P4PStorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the issue folders ("&lt;storage root&gt;/.zips/&lt;name&gt;") and runs their downloads.
 */
public class ZipDlManager
{
	/**
	 * Never null, so get works before init and yields folders whose downloads fail for lack of
	 * storage.
	 */
	private static ZipDlManager mInstance = new InactiveZipDlManager();

	protected final File mZipsDir;
	protected final Map<String, ZipDir> mZipDirs = new HashMap<>();
	/**
	 * At most two downloads run at once; further ones wait in the queue.
	 */
	protected final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

	protected ZipDlManager(File zipsDir)
	{
		mZipsDir = zipsDir;
	}

	public static ZipDlManager get()
	{
		return mInstance;
	}

	/** uses the storage's root; null: no storage, so nothing can be stored */
	public static void initWithPrimaryStorage(Context context, P4PStorageManager.Storage storage)
	{
		init(context, storage != null ? storage.getRootDir() : null);
	}

	public static synchronized void init(Context context, File rootDir)
	{
		// Old ZipDir objects keep their old manager, so their downloads are stopped first.
		mInstance.stopAllTasks();
		mInstance = new ZipDlManager(rootDir != null ? new File(rootDir, ".zips") : null);
	}

	/** the one folder of this name */
	public synchronized ZipDir getZipDir(String name, String url)
	{
		// For a name already known, the url of the first call is kept and the new one is ignored.
		ZipDir zipDir = mZipDirs.get(name);
		if (zipDir == null)
		{
			zipDir = new ZipDir(this, name, url);
			mZipDirs.put(name, zipDir);
		}
		return zipDir;
	}

	public synchronized void stopAllTasks()
	{
		for (ZipDir zipDir : mZipDirs.values())
			zipDir.stopDownload();
	}
}
