/*
 * Downloads one zip over HTTP into a part file, resuming with a Range request when that file
 * already holds bytes, then unpacks it into the ZipDir's folder and writes a completion marker
 * there. run() does both phases on the calling thread, while the volatile fields let other threads
 * read progress and ask for a stop. The listener hears of progress after each buffer, and of
 * errors unless the download was stopped. On success App archives the download and is told of its
 * completion before the final progress notice.
 */
package com.obnomex.util.download.zip;

import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The download of one issue's zip (continued where an earlier one stopped), then unpacking it into the ZipDir.
 * Progress is counted in bytes.
 */
public class ZipDownload implements Runnable
{
	/**
	 * Codes handed to onZipDownloadError; an unpack error covers any IOException while extracting,
	 * including an entry that points outside the folder.
	 */
	public static final int ERROR_NO_STORAGE = 1;
	public static final int ERROR_NETWORK = 2;
	public static final int ERROR_UNPACK = 3;

	private static final OkHttpClient mClient = new OkHttpClient();

	protected final ZipDir mZipDir;
	protected volatile ZipDownloadListener mListener;
	protected volatile int mProgress;
	/**
	 * Stays at 1 until the response tells the length.
	 */
	protected volatile int mProgressMax = 1;
	protected volatile boolean mRunning = true;
	protected volatile boolean mUnpacking;
	protected volatile boolean mCanceled;

	ZipDownload(ZipDir zipDir)
	{
		mZipDir = zipDir;
	}

	public ZipDir getZipDir()
	{
		return mZipDir;
	}

	public void setListener(ZipDownloadListener listener)
	{
		mListener = listener;
	}

	public int getProgress()
	{
		return mProgress;
	}

	public int getProgressMax()
	{
		return mProgressMax;
	}

	public boolean isRunning()
	{
		return mRunning;
	}

	boolean isUnpacking()
	{
		return mUnpacking;
	}

	/** stops the download; what was loaded stays for a later resume */
	public void stop()
	{
		// The flag is only checked after each read of the response, so the loop ends at the next
		// buffer; the part file stays and fail is not called.
		mCanceled = true;
	}

	void fail(int code)
	{
		mRunning = false;
		ZipDownloadListener listener = mListener;
		// Once stop() was called no error reaches the listener, even from a failure that comes
		// afterwards.
		if (listener != null && !mCanceled)
			listener.onZipDownloadError(this, code);
	}

	@Override
	public void run()
	{
		File part = mZipDir.getPartFile();
		part.getParentFile().mkdirs();
		// The part file's length decides the resume: 40000 bytes on disk send "Range:
		// bytes=40000-".
		long have = part.length();
		Request.Builder request = new Request.Builder().url(mZipDir.getUrl());
		if (have > 0)
			request.header("Range", "bytes=" + have + "-");
		try (Response response = mClient.newCall(request.build()).execute())
		{
			// Only 206 means the range was honoured; any other success is the whole file again, so
			// have goes back to 0 and the part file is overwritten instead of appended to.
			boolean resumed = response.code() == 206;
			if (!response.isSuccessful())
			{
				fail(ERROR_NETWORK);
				return;
			}
			if (!resumed)
				have = 0;
			// Bytes already on disk plus what this response will send: 40000 kept and a 60000-byte
			// remainder give 100000.
			mProgressMax = (int) (have + response.body().contentLength());
			mProgress = (int) have;
			byte[] buffer = new byte[16 * 1024];
			try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part, resumed))
			{
				int read;
				while ((read = in.read(buffer)) >= 0)
				{
					if (mCanceled)
					{
						mRunning = false;
						return;
					}
					out.write(buffer, 0, read);
					mProgress += read;
					notifyProgress(mProgress);
				}
			}
		}
		catch (IOException e)
		{
			fail(ERROR_NETWORK);
			return;
		}
		// The switch to unpacking is made under the ZipDir's lock, so code that checks it under
		// that lock sees it.
		synchronized (mZipDir)
		{
			mUnpacking = true;
		}
		try
		{
			unpack(part, mZipDir.getDir());
			// The marker is created last, after the part file is gone, so it exists only after
			// every entry was extracted.
			part.delete();
			new File(mZipDir.getDir(), ZipDir.COMPLETE_MARKER).createNewFile();
		}
		catch (IOException e)
		{
			// The part file and the partly filled folder are both removed, so a retry downloads
			// from byte zero.
			part.delete();
			ZipDir.deleteTree(mZipDir.getDir());
			mUnpacking = false;
			fail(ERROR_UNPACK);
			return;
		}
		mUnpacking = false;
		mRunning = false;
		mProgress = mProgressMax;
		App.get().archiveZipDownload(this);
		App.get().onZipDownloadCompleted(this);
		notifyProgress(mProgressMax);
	}

	private void notifyProgress(int progress)
	{
		ZipDownloadListener listener = mListener;
		if (listener != null)
			listener.onZipDownloadProgressUpdate(this, progress, mProgressMax);
	}

	/**
	 * Entry paths are compared canonically with a trailing separator, so "../x" or a sibling
	 * folder sharing the prefix raises IOException; files that already exist are overwritten.
	 */
	static void unpack(File zip, File dir) throws IOException
	{
		dir.mkdirs();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
		{
			ZipEntry entry;
			byte[] buffer = new byte[16 * 1024];
			String root = dir.getCanonicalPath() + File.separator;
			while ((entry = in.getNextEntry()) != null)
			{
				File file = new File(dir, entry.getName());
				if (!(file.getCanonicalPath() + File.separator).startsWith(root))
					throw new IOException("zip entry outside its folder: " + entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file))
				{
					int read;
					while ((read = in.read(buffer)) >= 0)
						out.write(buffer, 0, read);
				}
			}
		}
	}
}
