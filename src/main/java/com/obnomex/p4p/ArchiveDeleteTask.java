package com.obnomex.p4p;

import android.app.ProgressDialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes issues from the device (archive entry, files and bookmarks) while a progress dialog shows; then posts
 * "evArchivDeleteTaskDone".
 */
public class ArchiveDeleteTask extends P4PAsyncTask<Void, Void, Void>
{
	protected final List<PdfDocument> mTargetDocs;
	protected final ProgressDialog mProgressDialog;

	public ArchiveDeleteTask(Collection<? extends PdfDocument> docs, ProgressDialog progressDialog)
	{
		mTargetDocs = new ArrayList<>(docs);
		mProgressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute()
	{
		mProgressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		for (PdfDocument doc : mTargetDocs)
		{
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
		mProgressDialog.dismiss();
		EV.post("evArchivDeleteTaskDone", this);
	}
}
