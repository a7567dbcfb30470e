package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the single pages of page-by-page issues. The issue folder holds PagesMap.json ({"pageCount": N}); page
 * n (1..N) is the file n.pdf (n.html in an HTML issue) there, fetched from the issue's URL template. Each issue
 * downloads in the background, the requested pages first, and after each page a broadcast tells which pages are there.
 */
public class PdfPPDService
{
	public static final String TAG = "PdfPPDService";
	public static final String ACTION_PPD_PAGES = "com.obnomex.pdf.PPD_PAGES";

	/** hears which single-page PDFs of an issue are there; available[i] is page i + 1 */
	public interface PPDListener
	{
		void ppdPagePdfReady(int pageNo, int pdfNo, boolean[] available);
	}

	/** passes the broadcasts of one issue to its listener */
	public static class PPDBroadcastReceiver extends BroadcastReceiver
	{
		protected final String mDir;
		protected final PPDListener mListener;

		public PPDBroadcastReceiver(File dir, PPDListener listener)
		{
			mDir = dir.getAbsolutePath();
			mListener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mDir.equals(intent.getStringExtra("dir")))
				mListener.ppdPagePdfReady(intent.getIntExtra("pageNo", -1), intent.getIntExtra("pdfNo", -1),
						intent.getBooleanArrayExtra("available"));
		}
	}

	/** the pages of one issue still to download */
	protected static class IssueDownload implements Runnable
	{
		protected final Context mContext;
		protected final File mDir;
		protected final String mUrlTemplate;
		protected final int mPageCount;
		protected final LinkedList<Integer> mQueue = new LinkedList<>();
		protected Future<?> mTask;

		IssueDownload(Context context, File dir, String urlTemplate, int pageCount)
		{
			mContext = context.getApplicationContext();
			mDir = dir;
			mUrlTemplate = urlTemplate;
			mPageCount = pageCount;
		}

		/** the file is named as in the URL: n.pdf, or n.html for an HTML issue */
		File getPageFile(int pageNo)
		{
			return new File(mDir, String.format(Locale.US, mUrlTemplate.substring(mUrlTemplate.lastIndexOf('/') + 1), pageNo));
		}

		/** queues the missing pages among pageNos (-1 = skip), at the front or at the end, and starts downloading */
		synchronized void request(int[] pageNos, boolean first)
		{
			int at = 0;
			for (int pageNo : pageNos)
			{
				if (pageNo < 1 || pageNo > mPageCount || getPageFile(pageNo).exists())
					continue;
				mQueue.remove(Integer.valueOf(pageNo));
				if (first)
					mQueue.add(at++, pageNo);
				else
					mQueue.add(pageNo);
			}
			if (mTask == null && !mQueue.isEmpty())
			{
				mTask = mExecutor.submit(this);
				synchronized (mTasks)
				{
					mTasks.add(mTask);
				}
			}
		}

		synchronized Integer next()
		{
			Integer pageNo = mQueue.poll();
			if (pageNo == null && mTask != null)
			{
				synchronized (mTasks)
				{
					mTasks.remove(mTask);
				}
				mTask = null;
			}
			return pageNo;
		}

		@Override
		public void run()
		{
			Integer pageNo;
			while ((pageNo = next()) != null && !Thread.currentThread().isInterrupted())
			{
				if (!getPageFile(pageNo).exists() && download(pageNo))
					broadcast(pageNo, pageNo);
			}
		}

		boolean download(int pageNo)
		{
			File file = getPageFile(pageNo);
			File part = new File(mDir, pageNo + ".pdf.part");
			String url = String.format(Locale.US, mUrlTemplate, pageNo);
			try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute())
			{
				if (!response.isSuccessful())
				{
					Log.w(TAG, url + ": " + response.code());
					return false;
				}
				try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[16 * 1024];
					int read;
					while ((read = in.read(buffer)) >= 0)
						out.write(buffer, 0, read);
				}
				return part.renameTo(file);
			}
			catch (IOException e)
			{
				Log.w(TAG, url, e);
				part.delete();
				return false;
			}
		}

		/** tells the listeners of this issue which pages are there */
		void broadcast(int pageNo, int pdfNo)
		{
			boolean[] available = new boolean[mPageCount];
			for (int i = 0; i < mPageCount; i++)
				available[i] = getPageFile(i + 1).exists();
			Intent intent = new Intent(ACTION_PPD_PAGES);
			intent.setPackage(mContext.getPackageName());
			intent.putExtra("dir", mDir.getAbsolutePath());
			intent.putExtra("pageNo", pageNo);
			intent.putExtra("pdfNo", pdfNo);
			intent.putExtra("available", available);
			mContext.sendBroadcast(intent);
		}
	}

	private static final OkHttpClient mClient = new OkHttpClient();
	protected static final ExecutorService mExecutor = Executors.newCachedThreadPool();
	protected static final List<Future<?>> mTasks = new ArrayList<>();
	protected static final Map<String, IssueDownload> mIssues = new HashMap<>();

	public static PPDBroadcastReceiver registerPPDBroadcastReceiver(Context context, File pdfDir, PPDListener listener)
	{
		PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(pdfDir, listener);
		ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_PPD_PAGES), ContextCompat.RECEIVER_NOT_EXPORTED);
		return receiver;
	}

	/** the issue's downloads; null if its PagesMap.json cannot be read or it has no URL template (not page by page) */
	protected static IssueDownload getIssue(Context context, File pdfDir, String akamaiUrlTemplate, String urlTemplate)
	{
		synchronized (mIssues)
		{
			IssueDownload issue = mIssues.get(pdfDir.getAbsolutePath());
			if (issue == null && akamaiUrlTemplate == null && urlTemplate == null)
				return null;
			if (issue == null)
			{
				try
				{
					String pagesMap = new String(Files.readAllBytes(new File(pdfDir, "PagesMap.json").toPath()), StandardCharsets.UTF_8);
					int pageCount = new JSONObject(pagesMap).getInt("pageCount");
					// the templates carry the scheme: secure downloads come with an https template
					issue = new IssueDownload(context, pdfDir, akamaiUrlTemplate != null ? akamaiUrlTemplate : urlTemplate, pageCount);
					mIssues.put(pdfDir.getAbsolutePath(), issue);
				}
				catch (Exception e)
				{
					Log.w(TAG, "no pages map in " + pdfDir, e);
					return null;
				}
			}
			return issue;
		}
	}

	/**
	 * Checks which pages of the issue are there and tells the listeners (pageNo and pdfNo -1); with downloadMissing
	 * the missing ones are downloaded in page order.
	 */
	public static void requestVerifyAndDownloadPagePdfs(Context context, File pdfDir, String akamaiUrlTemplate, String urlTemplate,
			boolean secure, boolean downloadMissing)
	{
		IssueDownload issue = getIssue(context, pdfDir, akamaiUrlTemplate, urlTemplate);
		if (issue == null)
			return;
		issue.broadcast(-1, -1);
		if (downloadMissing)
		{
			int[] all = new int[issue.mPageCount];
			for (int i = 0; i < all.length; i++)
				all[i] = i + 1;
			issue.request(all, false);
		}
	}

	/** downloads the given pages (numbers from 1, -1 = skip) before any other page of the issue */
	public static void requestDownloadCurrentPages(Context context, File pdfDir, String akamaiUrlTemplate, String urlTemplate,
			boolean secure, int[] ppdPageNos)
	{
		IssueDownload issue = getIssue(context, pdfDir, akamaiUrlTemplate, urlTemplate);
		if (issue != null)
			issue.request(ppdPageNos, true);
	}

	/** true while pages of the issue are queued or downloading */
	public static boolean isDownloading(File pdfDir)
	{
		IssueDownload issue;
		synchronized (mIssues)
		{
			issue = mIssues.get(pdfDir.getAbsolutePath());
		}
		if (issue == null)
			return false;
		synchronized (issue)
		{
			return issue.mTask != null;
		}
	}

	/** stops every page download, e.g. before the storage changes */
	public static void requestCancelAllTasks(Context context)
	{
		synchronized (mIssues)
		{
			for (IssueDownload issue : mIssues.values())
			{
				synchronized (issue)
				{
					issue.mQueue.clear();
				}
			}
			mIssues.clear();
		}
		synchronized (mTasks)
		{
			for (Future<?> task : mTasks)
				task.cancel(true);
			mTasks.clear();
		}
	}
}
