package com.obnomex.p4p;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes issues from the device (archive entry, files and bookmarks) while a progress dialog shows; then posts
 * "evArchivDeleteTaskDone".
 */
public class ArchiveDeleteTask extends P4PAsyncTask<Void, Void, Void>
{
	/** hears when a delete task starts and when it is done */
	public interface ArchiveDeleteTaskListener
	{
		void deleteTaskStarted(ArchiveDeleteTask task);

		void deleteTaskFinished(ArchiveDeleteTask task);
	}

	protected final List<PdfDocument> mTargetDocs;
	protected final ProgressDialog mProgressDialog;
	protected ArchiveDeleteTaskListener mListener;
	protected boolean mShowResultToast;
	protected int mOtherDocsCount;

	public ArchiveDeleteTask(Collection<? extends PdfDocument> docs, ProgressDialog progressDialog)
	{
		// A copy, so the caller's collection can change while the task runs without changing what
		// gets deleted.
		mTargetDocs = new ArrayList<>(docs);
		mProgressDialog = progressDialog;
	}

	/**
	 * a task that tells the listener instead of showing a progress dialog, and at its end toasts how many documents it
	 * deleted: the issues and the other documents (ids, null = none) that a subclass deletes
	 */
	public ArchiveDeleteTask(Collection<? extends PdfDocument> docs, Collection<?> otherDocIds, ArchiveDeleteTaskListener listener, boolean showResultToast)
	{
		// With no progress dialog, onPreExecute and onPostExecute skip it and tell the listener
		// instead.
		this(docs, null);
		mListener = listener;
		mShowResultToast = showResultToast;
		// These are only counted for the toast: 3 issues and 2 other ids toast a count of 5.
		mOtherDocsCount = otherDocIds != null ? otherDocIds.size() : 0;
	}

	@Override
	protected void onPreExecute()
	{
		if (mProgressDialog != null)
			mProgressDialog.show();
		if (mListener != null)
			mListener.deleteTaskStarted(this);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		for (PdfDocument doc : mTargetDocs)
		{
			// For each issue the archive entry goes first, then its folder, then every bookmark
			// file with its id.
			App.get().archive().removeDocument(doc);
			App.get().getZipDirForDoc(doc).delete();
			if (BookmarksManager.get() != null)
				BookmarksManager.get().removeBookmarksForDoc(doc.getId());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		if (mListener != null)
			mListener.deleteTaskFinished(this);
		if (mShowResultToast)
			Toast.makeText(App.get(), App.get().getResources().getQuantityString(R.plurals.archiveDeleted,
					mTargetDocs.size() + mOtherDocsCount, mTargetDocs.size() + mOtherDocsCount), Toast.LENGTH_SHORT).show();
		// Posted last, after the dialog, the listener and the toast, whichever of them apply.
		EV.post("evArchivDeleteTaskDone", this);
	}
}
