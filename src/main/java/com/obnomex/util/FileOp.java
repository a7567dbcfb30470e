package com.obnomex.util;

import android.os.SystemClock;
import android.util.Log;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Moves (copy file by file, then delete the source) or deletes a folder tree, with statistics and cancel. Progress is
 * posted as the event "eventFileCopyStatuUpdate" with an Object[] payload that {@link EventData#decode} reads.
 */
public class FileOp
{
	public static final String TAG = "FileOp";
	private static final String EV_STATUS_UPDATE = "eventFileCopyStatuUpdate";
	private static final long POST_INTERVAL_MS = 50;

	public enum STATE
	{
		IDLE, CALCULATING, COPY, DELETE, REVERT, DONE, FAILED, CANCELED, CANCELED_DIRTY
	}

	public enum TYPE
	{
		MOVE, DELETE
	}

	private final TYPE mType;
	private final File mSrc;
	private final File mDst;
	private volatile STATE mState = STATE.IDLE;
	private volatile boolean mCanceled;
	private volatile boolean mRevert;
	private volatile boolean mCancelTopLevelOnly;
	private long mTotalSize;
	private int mTotalCount;
	private int mFilesProcessed;
	private long mSizeProcessed;
	private long mLastPost;
	private boolean mFailed;
	private final ArrayList<File> mCreated = new ArrayList<>();

	private FileOp(TYPE type, File src, File dst)
	{
		mType = type;
		mSrc = src;
		mDst = dst;
	}

	public static FileOp createMove(File src, File dst)
	{
		return new FileOp(TYPE.MOVE, src, dst);
	}

	public static FileOp createDelete(File dir)
	{
		return new FileOp(TYPE.DELETE, dir, null);
	}

	public TYPE getType()
	{
		return mType;
	}

	public STATE getState()
	{
		return mState;
	}

	public long getTotalSrcSize()
	{
		return mTotalSize;
	}

	public int getTotalCount()
	{
		return mTotalCount;
	}

	public boolean isCanceled()
	{
		return mCanceled;
	}

	/**
	 * @param cancelTopLevelOnly true: a cancel takes effect only between the top-level entries of the source folder,
	 *                           so each of them is processed completely or not at all
	 */
	public void setCancelTopLevelOnly(boolean cancelTopLevelOnly)
	{
		mCancelTopLevelOnly = cancelTopLevelOnly;
	}

	/**
	 * @param revert true: a move undoes the files it has already copied
	 */
	public void cancel(boolean revert)
	{
		mRevert = revert;
		mCanceled = true;
	}

	/**
	 * Walks the source tree for its total size and file count.
	 *
	 * @return false if canceled
	 */
	public boolean runStat()
	{
		mTotalSize = 0;
		mTotalCount = 0;
		setState(STATE.CALCULATING);
		if (!stat(mSrc))
		{
			setState(STATE.CANCELED);
			return false;
		}
		post(true);
		return true;
	}

	private boolean stat(File dir)
	{
		File[] children = dir.listFiles();
		if (children == null)
			return true;
		for (File child : children)
		{
			if (mCanceled)
				return false;
			if (child.isDirectory())
			{
				if (!stat(child))
					return false;
			}
			else
			{
				mTotalSize += child.length();
				mTotalCount++;
				post(false);
			}
		}
		return true;
	}

	/**
	 * Runs the move or the delete.
	 *
	 * @return true if done completely; otherwise {@link #getState()} tells CANCELED, CANCELED_DIRTY or FAILED
	 */
	public boolean runOp()
	{
		if (mType == TYPE.DELETE)
		{
			startPhase(STATE.DELETE);
			if (!deleteTree(mSrc, true, true))
			{
				setState(mFilesProcessed == 0 ? STATE.CANCELED : STATE.CANCELED_DIRTY);
				return false;
			}
			return finish();
		}

		startPhase(STATE.COPY);
		boolean completed;
		try
		{
			completed = copyTree(mSrc, mDst, true);
		}
		catch (IOException e)
		{
			Log.w(TAG, "copy failed: " + e);
			revert();
			setState(STATE.FAILED);
			return false;
		}
		if (!completed)
		{
			boolean clean = mRevert ? revert() : mCreated.isEmpty();
			setState(clean ? STATE.CANCELED : STATE.CANCELED_DIRTY);
			return false;
		}

		//everything is copied: removing the source is not cancelable any more
		startPhase(STATE.DELETE);
		deleteTree(mSrc, true, false);
		mFailed = false; //leftovers on the old storage do not fail the move
		return finish();
	}

	private boolean finish()
	{
		setState(mFailed ? STATE.FAILED : STATE.DONE);
		return !mFailed;
	}

	private boolean mayCancel(boolean topLevel, boolean cancelable)
	{
		return cancelable && mCanceled && (topLevel || !mCancelTopLevelOnly);
	}

	/**
	 * @return false if canceled
	 */
	private boolean copyTree(File src, File dst, boolean topLevel) throws IOException
	{
		File[] children = src.listFiles();
		if (children == null)
			return true;
		for (File child : children)
		{
			if (mayCancel(topLevel, true))
				return false;
			File target = new File(dst, child.getName());
			if (child.isDirectory())
			{
				if (!target.isDirectory())
				{
					if (!target.mkdirs())
						throw new IOException("cannot create " + target);
					mCreated.add(target);
				}
				if (!copyTree(child, target, false))
					return false;
			}
			else
			{
				mCreated.add(target);
				copyFile(child, target);
				mFilesProcessed++;
				mSizeProcessed += child.length();
				post(false);
			}
		}
		return true;
	}

	private static void copyFile(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		dst.setLastModified(src.lastModified());
	}

	/**
	 * Deletes what the move has created so far, newest first.
	 *
	 * @return true if all of it is gone
	 */
	private boolean revert()
	{
		setState(STATE.REVERT);
		boolean clean = true;
		for (int i = mCreated.size() - 1; i >= 0; i--)
		{
			File f = mCreated.get(i);
			boolean isFile = f.isFile();
			long len = f.length();
			if (!f.delete() && f.exists())
			{
				clean = false;
				continue;
			}
			if (isFile)
			{
				mFilesProcessed = Math.max(0, mFilesProcessed - 1);
				mSizeProcessed = Math.max(0, mSizeProcessed - len);
				post(false);
			}
		}
		mCreated.clear();
		return clean;
	}

	/**
	 * Deletes a folder with its contents; a failed deletion sets mFailed and goes on.
	 *
	 * @return false if canceled
	 */
	private boolean deleteTree(File dir, boolean topLevel, boolean cancelable)
	{
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (mayCancel(topLevel, cancelable))
					return false;
				if (child.isDirectory())
				{
					if (!deleteTree(child, false, cancelable))
						return false;
				}
				else
				{
					long len = child.length();
					if (!child.delete())
						mFailed = true;
					mFilesProcessed++;
					mSizeProcessed += len;
					post(false);
				}
			}
		}
		if (!dir.delete() && dir.exists())
			mFailed = true;
		return true;
	}

	private void startPhase(STATE state)
	{
		mFilesProcessed = 0;
		mSizeProcessed = 0;
		mFailed = false;
		setState(state);
	}

	private void setState(STATE state)
	{
		mState = state;
		post(true);
	}

	private void post(boolean force)
	{
		long now = SystemClock.uptimeMillis();
		if (!force && now - mLastPost < POST_INTERVAL_MS)
			return;
		mLastPost = now;
		EV.post(EV_STATUS_UPDATE, new Object[]{this, mState, mTotalSize, mTotalCount, mFilesProcessed, mSizeProcessed});
	}

	/**
	 * Reads the payload of "eventFileCopyStatuUpdate".
	 */
	public static class EventData
	{
		public Object[] data;
		public FileOp fileOp;
		public STATE state;
		public boolean stateChanged;
		public long totalSize;
		public int totalFiles;
		public int filesCopied;
		public long sizeProcessed;

		public EventData(Object[] data)
		{
			this.data = data;
		}

		/**
		 * @return false if the payload is not a FileOp status; stateChanged tells whether the state differs from
		 * the one decoded before
		 */
		public boolean decode(Object[] payload)
		{
			if (payload == null || payload.length != 6 || !(payload[0] instanceof FileOp))
				return false;
			data = payload;
			fileOp = (FileOp) payload[0];
			STATE newState = (STATE) payload[1];
			stateChanged = newState != state;
			state = newState;
			totalSize = (Long) payload[2];
			totalFiles = (Integer) payload[3];
			filesCopied = (Integer) payload[4];
			sizeProcessed = (Long) payload[5];
			return true;
		}
	}
}
