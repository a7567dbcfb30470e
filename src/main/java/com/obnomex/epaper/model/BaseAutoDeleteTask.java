/*
 * The old issues are collected once, in the constructor, on the thread that creates the task, and
 * handed with a null second argument to ArchiveDeleteTask. onPreExecute is overridden empty and
 * onPostExecute only posts the done event.
 */
package com.obnomex.epaper.model;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Deletes the issues on the device released more than App.DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS days ago, then posts
 * "evOldIssuesAutoDeleteTaskDone".
 */
public class BaseAutoDeleteTask extends ArchiveDeleteTask {

    public BaseAutoDeleteTask() {
        super(findOldDocs(), null);
    }

    private static List<PdfDocument> findOldDocs() {
        List<PdfDocument> old = new ArrayList<>();
        // A non-positive day count turns the feature off, and without a state there is nothing to
        // scan; both give an empty list.
        if (App.DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS <= 0 || App.get().getState() == null)
            return old;
        // The 24L makes the product a long: 30 days gives 2,592,000,000 ms, which is beyond int
        // range.
        Date limit = new Date(System.currentTimeMillis() - App.DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS * 24L * 3600 * 1000);
        // Without a main JSON the start page documents are taken as an empty list.
        List<? extends PdfDocument> docs = App.get().getState().getMainJSON() != null ? App.get().getState().getStartPageDocs() : Collections.<PdfDocument>emptyList();
        for (PdfDocument doc : App.get().archive().getDocumentsMerged(docs, false, App.get().abo())) {
            // A document is kept only if it was released strictly before the limit and its zip dir
            // status is not 0.
            if (doc.getReleaseDateFull().before(limit) && App.get().getZipDirForDoc(doc).getStatus() != 0)
                old.add(doc);
        }
        return old;
    }

    /**
     * The body is empty and does not call super, so the superclass's pre-execute step is skipped.
     */
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void result) {
        // The task itself is the event's data.
        EV.post("evOldIssuesAutoDeleteTaskDone", this);
    }
}
