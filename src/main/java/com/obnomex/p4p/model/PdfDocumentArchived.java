package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.util.Date;

/**
 * An issue as the archive sees it: the server's data plus, for an issue on the device, the server's change date of
 * the copy that was downloaded.
 */
public class PdfDocumentArchived extends PdfDocument
{
	protected Date mArchivedUpdate;

	public PdfDocumentArchived(PdfDocument doc, Date archivedUpdate)
	{
		super(doc.mJson, doc.mGroup);
		mArchivedUpdate = archivedUpdate;
	}

	/** true if the server has a newer version than the one on the device */
	public boolean isUpdated()
	{
		return mArchivedUpdate != null && getPdfUpdate().after(mArchivedUpdate);
	}

	/** the newer version was downloaded */
	public void markUpdateDone()
	{
		mArchivedUpdate = getPdfUpdate();
		App.get().archive().addDocument(this);
	}
}
