package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

/**
 * Handles the intents that come from a tapped push notification: a push naming an issue ("pushDocId") downloads it.
 */
public class P4PLife
{
	public static final String EXTRA_PUSH_DOC_ID = "pushDocId";
	private static final P4PLife mInstance = new P4PLife();

	public static P4PLife get()
	{
		return mInstance;
	}

	public void processPushOpen(Activity activity, Intent intent)
	{
		if (intent == null || !intent.hasExtra(EXTRA_PUSH_DOC_ID) || App.get().getState() == null)
			return;
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(intent.getIntExtra(EXTRA_PUSH_DOC_ID, -1));
		intent.removeExtra(EXTRA_PUSH_DOC_ID);
		if (doc != null)
			App.get().downloadDoc(doc);
	}
}
