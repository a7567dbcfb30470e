package com.obnomex.util.download.zip;

import java.io.File;

/**
 * The local folder of one issue, unpacked from its zip.
 * Status: 0 = not on the device, 1 = downloading (or interrupted), 2 = downloaded, unpacking, 3 = complete.
 */
public class ZipDir
{
	static final String COMPLETE_MARKER = ".complete";

	protected final ZipDlManager mManager;
	protected final String mName;
	protected final String mUrl;
	protected ZipDownload mDownload;

	ZipDir(ZipDlManager manager, String name, String url)
	{
		mManager = manager;
		mName = name;
		mUrl = url;
	}

	public String getName()
	{
		return mName;
	}

	public String getUrl()
	{
		return mUrl;
	}

	/** the unpacked issue; null without storage */
	public File getDir()
	{
		return mManager.mZipsDir != null ? new File(mManager.mZipsDir, mName) : null;
	}

	/** the zip while it is downloaded */
	File getPartFile()
	{
		return new File(mManager.mZipsDir, mName + ".zip.part");
	}

	public File[] listFiles()
	{
		File dir = getDir();
		File[] files = dir != null ? dir.listFiles() : null;
		return files != null ? files : new File[0];
	}

	public synchronized int getStatus()
	{
		if (getDir() == null)
			return 0;
		if (new File(getDir(), COMPLETE_MARKER).exists())
			return 3;
		if (mDownload != null && mDownload.isUnpacking())
			return 2;
		if ((mDownload != null && mDownload.isRunning()) || getPartFile().exists())
			return 1;
		return 0;
	}

	/**
	 * Starts the download of the zip, or returns the running one.
	 * @param resume continue an interrupted download
	 */
	public synchronized ZipDownload download(boolean resume)
	{
		if (mDownload != null && mDownload.isRunning())
			return mDownload;
		if (!resume && getDir() != null)
			getPartFile().delete();
		mDownload = new ZipDownload(this);
		if (getDir() != null)
			mManager.mExecutor.execute(mDownload);
		else
			mDownload.fail(ZipDownload.ERROR_NO_STORAGE);
		return mDownload;
	}

	synchronized void stopDownload()
	{
		if (mDownload != null)
			mDownload.stop();
	}

	/** stops its download and removes the issue from the device */
	public synchronized void delete()
	{
		stopDownload();
		mDownload = null;
		if (getDir() == null)
			return;
		getPartFile().delete();
		deleteTree(getDir());
	}

	static void deleteTree(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		file.delete();
	}
}
