/*
 * Binds one PdfDocument to a row's optional views and keeps them current. setPdfDocument fills the
 * texts and cover, then calls updateDocumentState, which sets the buy button, download row and
 * size label from the document's ZipDir status. While a download runs, the holder becomes that
 * download's listener and reposts progress and errors to the main thread. The evZipDownloadDone
 * event covers downloads it was not listening to. Subclasses supply the date text, the hosting
 * fragment and tap handling.
 */
package com.obnomex.epaper.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BuyDialogFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

/**
 * An issue in a list or on a screen: cover, date, region, buy button, download state and size. Each view is optional
 * (ids item_cover, item_date, item_region, item_buyButton, item_downloadLayout with item_downloadProgress and
 * item_downloadCancelButton, item_downloadedSize). A tap on the buy button opens the buy dialog, other taps go to
 * onViewClicked.
 */
public abstract class PdfDocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ThumbListener, ZipDownloadListener, EvReceiver {

    /**
     * setPdfDocument sets mZip together with it, and mZip is null whenever this is.
     */
    protected PdfDocument mItem;
    protected ZipDir mZip;
    /**
     * The thumb requested for the current cover; thumbAvailable compares against it, so a late
     * image for a previous document is ignored.
     */
    protected Thumb mThumb;
    protected ImageView mCoverImageView;
    protected TextView mDateTextView;
    protected TextView mRegionTextView;
    protected View mBuyButton;
    protected View mDownloadView;
    protected ProgressBar mDownloadProgressBar;
    protected View mDownloadCancelButton;
    protected TextView mDownloadedSizeTextView;

    public PdfDocumentViewHolder(View itemView) {
        super(itemView);
        mCoverImageView = itemView.findViewById(R.id.item_cover);
        mDateTextView = itemView.findViewById(R.id.item_date);
        mRegionTextView = itemView.findViewById(R.id.item_region);
        mBuyButton = itemView.findViewById(R.id.item_buyButton);
        mDownloadView = itemView.findViewById(R.id.item_downloadLayout);
        mDownloadProgressBar = itemView.findViewById(R.id.item_downloadProgress);
        mDownloadCancelButton = itemView.findViewById(R.id.item_downloadCancelButton);
        mDownloadedSizeTextView = itemView.findViewById(R.id.item_downloadedSize);
        // Taps on the whole row and on the cover, buy and cancel views all reach onClick; views
        // missing from the layout are skipped.
        itemView.setOnClickListener(this);
        for (View v : new View[]{mCoverImageView, mBuyButton, mDownloadCancelButton}) {
            if (v != null)
                v.setOnClickListener(this);
        }
    }

    protected abstract String getDateText(PdfDocument doc);

    protected abstract Fragment getFragment();

    /** the issue (or its cover) was tapped */
    public abstract void onViewClicked(View view);

    protected boolean bigCover(PdfDocument doc) {
        return false;
    }

    protected String getRegionText(PdfDocument doc) {
        return doc.getName();
    }

    public PdfDocument getDocument() {
        return mItem;
    }

    public void setPdfDocument(PdfDocument doc) {
        mItem = doc;
        mZip = doc != null ? App.get().getZipDirForDoc(doc) : null;
        // INVISIBLE rather than GONE keeps an empty slot's size in the list.
        itemView.setVisibility(doc != null ? View.VISIBLE : View.INVISIBLE);
        if (doc == null)
            return;
        // Listens for finished downloads, so the state refreshes even when another view holds the
        // download's listener.
        EV.register("evZipDownloadDone", this);
        if (mDateTextView != null)
            mDateTextView.setText(getDateText(doc));
        if (mRegionTextView != null)
            mRegionTextView.setText(getRegionText(doc));
        if (mCoverImageView != null) {
            // The cover is requested with the PDF's update time in milliseconds as a string.
            // Whatever bitmap the thumb already holds is shown at once, and thumbAvailable swaps
            // in the image when it arrives.
            mThumb = ThumbsManager.get().getThumb(doc.getCoverUrl(bigCover(doc)), Long.toString(doc.getPdfUpdate().getTime()), this);
            mCoverImageView.setImageBitmap(mThumb.getBitmap());
        }
        updateDocumentState();
    }

    /** shows whether the issue may be bought, is being downloaded (with its progress) or is on the device */
    protected void updateDocumentState() {
        if (mItem == null)
            return;
        // Only statuses 1 and 2 show the download row and attach to the download, and 3 shows the
        // size label; any other value hides both.
        int status = mZip.getStatus();
        // The buy button hides when the subscription grants access to the issue or when the issue
        // has a free-issue product.
        if (mBuyButton != null)
            mBuyButton.setVisibility(App.get().abo().hasDocAccess(mItem) || mItem.hasFreeIssueProduct() ? View.GONE : View.VISIBLE);
        if (mDownloadView != null)
            mDownloadView.setVisibility(status == 1 || status == 2 ? View.VISIBLE : View.INVISIBLE);
        if (mDownloadedSizeTextView != null) {
            mDownloadedSizeTextView.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
            mDownloadedSizeTextView.setText(TextUtils.formatSizeSmart(mItem.getPdfSize()));
        }
        if (status == 1 || status == 2) {
            // This holder becomes the listener of the download returned by mZip.download(true),
            // taking the place of any holder that listened before.
            ZipDownload download = mZip.download(true);
            download.setListener(this);
            if (mDownloadProgressBar != null) {
                // The maximum is kept at least 1, so a max of 0 from the download still gives the
                // bar a non-empty range.
                mDownloadProgressBar.setMax(Math.max(1, download.getProgressMax()));
                mDownloadProgressBar.setProgress(download.getProgress());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The buy dialog is opened through the fragment's activity, which must be a MainActivity.
        if (v == mBuyButton && mBuyButton != null) {
            ((MainActivity) getFragment().requireActivity()).showBuyDialog(mItem, null, BuyDialogFragment.BUY_MODE);
        } else {
            onViewClicked(v);
        }
    }

    @Override
    public void onZipDownloadProgressUpdate(final ZipDownload download, int progress, int max) {
        // The update is posted to the view's thread; the check drops progress for a download that
        // this recycled holder no longer shows.
        itemView.post(() -> {
            if (mZip == download.getZipDir())
                updateDocumentState();
        });
    }

    @Override
    public void onZipDownloadError(ZipDownload download, int code) {
        itemView.post(this::updateDocumentState);
    }

    /** a download ended, which this view may not have followed (the download's one listener may be another view) */
    @Override
    public boolean uiEvent(String name, Object download) {
        // Compares against mZip, so a finished download refreshes only the holder that currently
        // shows its issue.
        if (mZip == ((ZipDownload) download).getZipDir())
            updateDocumentState();
        return itemView.isAttachedToWindow();
    }

    @Override
    public void thumbError(Thumb thumb, int errorCode) {
    }

    @Override
    public boolean thumbAvailable(Thumb thumb) {
        // Returns false for a thumb that is no longer this holder's current one, or when there is
        // no cover view.
        if (thumb != mThumb || mCoverImageView == null)
            return false;
        mCoverImageView.setImageBitmap(thumb.getBitmap());
        return true;
    }
}
