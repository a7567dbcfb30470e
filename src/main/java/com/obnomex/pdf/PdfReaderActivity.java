/*
 * Hosts a paged PDF reader. A background task opens the document through a PdfLib, which is a
 * PPDCore for a directory whose page PDFs are downloaded separately and a PDFCore otherwise, and
 * loads media, bookmarks and text search with it. Raw pages are then grouped into view pages, one
 * page each in portrait and spreads in landscape, which a ViewPager shows as fragments. The
 * library, media, bookmarks, tile manager and search controller live in static fields, so a
 * recreated activity for the same file reuses them and skips loading; exit() clears them, and
 * opening another file drops the old library. Each page change flows from the adapter's
 * setPrimaryItem into the selection handlers, which update the overlay, store the last read page,
 * prefetch page PDFs and switch keyboard behaviour.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.bookmarks.DocBookmarksDisabled;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.util.TextImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Receives PPD download progress through ppdPagePdfReady while the receiver registered in onStart
 * is live, and bookmark update events arriving at uiEvent.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PPDListener, EvReceiver {
    public static final String TAG = "PdfReaderActivity";

    public static final int CUT_MODE_BTN_CANCEL = 0;
    public static final int CUT_MODE_BTN_BOOKMARK = 1;
    public static final int CUT_MODE_BTN_SHARE = 2;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. The start page passed in
     * the launching intent uses separate keys, which fireOnPdfLoadingFinished reads.
     */
    public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";
    public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";

    /**
     * Key for the adapter's last primary position, read back by the PdfPagerAdapter constructor.
     */
    public static final String STATE_VIEW_PAGE_IDX = "viewPageIdx";

    /**
     * Most recently created activity, returned by get(). onDestroy clears it only when no load is
     * running.
     */
    private static PdfReaderActivity mInstance;

    /**
     * Shared across instances. onCreate keeps it when the file path matches and closes it
     * otherwise. PdfLoadTask sets it only in onPostExecute, so it stays null while a load is
     * running.
     */
    protected static PdfLib mPdfLib;

    protected static PdfMedia mPdfMedia;
    protected PdfMediaGestureTracker mPdfMediaGestureTracker;

    protected PPDProgressController mPPDProgressController;
    private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    /**
     * Created once in fireOnPdfLoadingFinished and kept when the activity is recreated. exit()
     * drops it, so the next load sizes a new one.
     */
    protected static PdfTileManager mTileManager;
    protected static PdfTextSearchController mTextSearchController;
    protected static DocBookmarks mDocBookmarks;
    /**
     * Last insets seen by the listener that updateSoftInputMode installs for resize mode; null
     * until that listener has run.
     */
    protected WindowInsetsCompat mCurrentWindowInsets;

    /**
     * Ordered view pages shown by the pager. The adapter's count and fragment positions are
     * indexes into this list, so any insert or removal must be followed by notifyPagesDataChanged.
     */
    protected List<PdfViewPage> mPages;
    protected PdfOverlayController mOverlayController;
    protected PdfPagerAdapter mAdapter;

    /**
     * When false, hideOverlay and showOverlay do nothing and back always goes to the page fragment
     * or to exit. Read from resources in onCreate.
     */
    protected boolean mOverlayToggleEnabled;

    protected ViewPager mPager;

    /**
     * Pixel sizes of page thumbnails and bookmark images. They are loaded from dimensions in
     * onCreate and may be enlarged there to the configured minimum width; the double widths serve
     * two-page spreads.
     */
    protected int mPdfPageDoubleThumbWidth;
    protected int mPdfPageThumbWidth;
    protected int mPdfPageThumbHeight;
    protected int mPdfPageBookmarkWidth;
    protected int mPdfPageDoubleBookmarkWidth;
    protected int mPdfPageBookmarkbHeight;
    /**
     * Minimum thumbnail width in pixels, read with getInteger rather than as a dimension, so it is
     * not scaled by density.
     */
    protected int mPdfSinglePageThumbMinPixelWidth;

    /**
     * Fixed for the life of the instance by determineIsPortrait in onCreate; decides whether pages
     * are grouped into spreads.
     */
    private boolean mIsPortrait = true;

    protected TextImageRenderer mPhotoDescriptionImageRenderer;
    protected Bitmap[] mMediaIndicatorDots;
    protected Bitmap mMediaCloseBtnBitmap;

    /**
     * Logical page shown before insertPage or removePage changed mPages. notifyPagesDataChanged
     * reselects it so the same content stays on screen.
     */
    int[] mPreModificationLogicalPageIdx;

    /**
     * Turns true at the end of fireOnPdfLoadingFinished. Until then onRestoreInstanceState parks
     * its bundle in mStateToRestoreOnLoadingFinished, which is applied and cleared once loading
     * ends.
     */
    private boolean mIsLoaded = false;
    private Bundle mStateToRestoreOnLoadingFinished = null;

    /**
     * Non-null while a local bookmark render is pending; the task resets it on finish or error.
     */
    protected SetBookmarkTask mCurrSetBookmarkTask;

    /**
     * Non-null from firePdfLoadingStart until the task's onPostExecute completes. onDestroy checks
     * it to avoid releasing shared state during a load.
     */
    protected PdfLoadTask mPdfLoadingTask;

    /**
     * Stays false until getMaxAllTilesSizeBytes runs in this instance, which happens only when a
     * tile manager is created.
     */
    private boolean mIsRetinaScreen;
    /**
     * Guards trackOpeningIssue so the issue-opened event is sent at most once per instance; it is
     * set only after a successful send.
     */
    protected boolean mOpeningIssueTracked;

    public PdfReaderActivity() {
        super();
        mOverlayToggleEnabled = true;
        mCurrSetBookmarkTask = null;
        mPdfLoadingTask = null;
        mIsRetinaScreen = false;
        mOpeningIssueTracked = false;
    }

    protected boolean determineIsPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Hook run after the base onCreate and the shared-state check, but before resources and layout
     * are read.
     */
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {

    }

    /**
     * Static entry points that forward pager selection events to the private fire methods of the
     * given activity.
     */
    static void dispatchPdfPageSelected(PdfReaderActivity readerActivity, PdfViewPageFragment fragment, int pagePosition,
                                        int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {
        readerActivity.fireOnPdfPageSelected(fragment, pagePosition, rawPageIdx, logicalPageIdx, logicalPageNo);
    }

    static void dispatchCustomPageSelected(PdfReaderActivity readerActivity, PageFragment fragment, int pagePosition) {
        readerActivity.fireOnCustomPageSelected(fragment, pagePosition);
    }

    static void dispatchLastPageSelected(PdfReaderActivity readerActivity, PageFragment fragment) {
        readerActivity.fireOnLastPageSelected(fragment);
    }

    /**
     * Runs every page-change side effect in order: redraw, subclass hook, overlay update, HTML5
     * auto-launch, last-read storage, PPD prefetch and keyboard mode. All steps share one try
     * block, so an exception in one step skips the later steps without any report.
     */
    private void fireOnPdfPageSelected(PdfViewPageFragment fragment, int pagePosition, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {
        try {
            // Asks the new primary fragment to redraw with a 500 ms delay.
            fragment.postInvalidate(500);
            onPdfPageSelected(fragment, pagePosition, rawPageIdx, logicalPageIdx, logicalPageNo);

            if (mOverlayController != null)
                mOverlayController.onPdfPageChanged(rawPageIdx);

            onPdfPageCheckAutoLaunchMedia(fragment, pagePosition, rawPageIdx, logicalPageIdx, logicalPageNo);

            // A negative issue id skips both last-read stores. Cloud storage receives the first
            // raw page index and local storage the first logical page index, so a spread records
            // only its left page.
            if (getPdfIssueId() >= 0) {
                if (C.USES_CLOUD_BOOKMARKS)
                    CloudBookmarksManager.get().setLastReadPage(getPdfIssueId(), rawPageIdx[0]);

                if (C.USES_LOCAL_LAST_READ_PAGE)
                    PdfReader.get().setLastReadPageIdx(getPdfIssueId(), logicalPageIdx[0]);
            }

            // For PPD documents, builds a request covering the shown raw pages and the same number
            // of pages after them. Pages already ready are marked -1, and the request is sent only
            // when at least one entry still needs downloading.
            if (mPdfLib != null && mPdfLib instanceof PPDCore && getCurrRawPageIdx() != null) {
                PPDCore ppdLib = (PPDCore) mPdfLib;
                // Twice the shown page count. The first half maps the current pages; the second
                // half maps the pages right after the highest current raw index.
                int[] pageNos = new int[getCurrRawPageIdx().length * 2];
                int max = -1;
                boolean lookingForPDFS = false;
                for (int i = 0; i < getCurrRawPageIdx().length; ++i) {
                    pageNos[i] = ppdLib.getPPDPageNo(getCurrRawPageIdx()[i]);
                    if (ppdLib.isPageReady(pageNos[i]))
                        pageNos[i] = -1;
                    if (pageNos[i] > -1)
                        lookingForPDFS = true;
                    if (getCurrRawPageIdx()[i] > max)
                        max = getCurrRawPageIdx()[i];
                }

                // Example: current raw pages [4,5] give max 5, so the second half asks for the PPD
                // numbers of raw pages 6 and 7. A single page [4] adds only raw page 5.
                if (max > -1) {
                    for (int i = getCurrRawPageIdx().length; i < getCurrRawPageIdx().length * 2; ++i) {
                        pageNos[i] = ppdLib.getPPDPageNo(++max);
                        if (ppdLib.isPageReady(pageNos[i]))
                            pageNos[i] = -1;
                        if (pageNos[i] > -1)
                            lookingForPDFS = true;
                    }
                }

                if (lookingForPDFS)
                    PdfPPDService.requestDownloadCurrentPages(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(),
                            pageNos);
            }

            // Crossword pages ask for resize mode. Every other page goes back to pan mode, which
            // also hides the keyboard.
            if (hasCrosswords(fragment.getPage())) updateSoftInputMode(true);
            else updateSoftInputMode(false);
        } catch (Exception e) {
        }
    }

    private void fireOnCustomPageSelected(PageFragment fragment, int pagePosition) {
        onCustomPageSelected(fragment, pagePosition);
    }

    protected void onCustomPageSelected(PageFragment fragment, int pagePosition) {

    }

    /**
     * The preview dialog appears only in preview mode and only when onLastPageSelected returns
     * false, so a subclass returning true suppresses it.
     */
    private void fireOnLastPageSelected(PageFragment fragment) {
        if (!onLastPageSelected(fragment) && isPdfPreviewMode())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getPreviewModeDialog().show();
                }
            });
    }

    /**
     * Return true to mark the last-page event as handled.
     */
    protected boolean onLastPageSelected(PageFragment fragment) {
        return false;
    }

    protected void onPdfPageSelected(PdfViewPageFragment fragment, int pagePosition, int[] rawPageIdx, int[] logicalPageIdx,
                                     int[] logicalPageNo) {

    }

    /**
     * Scans each shown raw page in order and opens the first HTML5 item found, returning what
     * showHtml5Box returns. Other media types are not auto-launched, and false means nothing was
     * opened.
     */
    protected boolean onPdfPageCheckAutoLaunchMedia(PdfViewPageFragment fragment, int pagePosition, int[] rawPageIdx, int[] logicalPageIdx,
                                                    int[] logicalPageNo) {
        for (int i = 0; i < rawPageIdx.length; ++i) {
            List<PdfMedia.PdfMediaItem> pageMedia = fragment.getMediaForPage(rawPageIdx[i]);
            if (pageMedia != null) {
                for (int j = 0; j < pageMedia.size(); ++j) {
                    PdfMedia.PdfMediaItem m = pageMedia.get(j);
                    if (m instanceof PdfMedia.PdfHtml5) {
                        return PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) m, getPdfMedia());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Startup order matters. Shared state for another file is dropped first, and thumbnail sizes
     * and the layout come next. Only then is the document either loaded in the background or, when
     * a library for this file already exists, finished immediately with the saved state.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;

        // a library still open for a different file is closed first
        if (mPdfLib != null && (mPdfLib.getPdfFilePath() == null || !mPdfLib.getPdfFilePath().equals(getPdfFilePath()))) {
            mPdfLib.closeFile(true);
            mPdfLib = null;
            // Media, bookmarks and tiles belong to the old document, so they are dropped along
            // with its library.
            mPdfMedia = null;
            mDocBookmarks = null;
            mTileManager = null;
        }

        // Reset for each instance, so a saved bundle is never applied before this instance's own
        // load finishes.
        mIsLoaded = false;
        mStateToRestoreOnLoadingFinished = null;

        onPdfReaderActivityPreCreate(savedInstanceState);

        mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        mPdfPageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        mPdfPageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
        mPdfPageBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
        mPdfPageDoubleBookmarkWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
        mPdfPageBookmarkbHeight = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
        mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);

        // Raises the thumbnail width to the minimum while keeping the aspect ratio. Height is
        // multiplied before dividing to keep integer precision, and width is replaced only after
        // the division has used the old width. Example: width 100, height 140 and minimum 150 give
        // height 140*150/100 = 210, width 150 and double width 300.
        if (mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth) {
            mPdfPageThumbHeight *= mPdfSinglePageThumbMinPixelWidth;
            mPdfPageThumbHeight /= mPdfPageThumbWidth;
            mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
            mPdfPageDoubleThumbWidth = mPdfPageThumbWidth << 1;
        }

        // Same scaling for bookmark images: width 120, height 160 and minimum 150 give height
        // 24000/120 = 200 and double width 300.
        if (mPdfSinglePageThumbMinPixelWidth > mPdfPageBookmarkWidth) {
            mPdfPageBookmarkbHeight *= mPdfSinglePageThumbMinPixelWidth;
            mPdfPageBookmarkbHeight /= mPdfPageBookmarkWidth;
            mPdfPageBookmarkWidth = mPdfSinglePageThumbMinPixelWidth;
            mPdfPageDoubleBookmarkWidth = mPdfPageBookmarkWidth << 1;
        }

        mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

        // Subclasses may supply another layout. Returning null ends the activity before anything
        // depends on the pager.
        mPager = setupLayoutOnCreate();
        if (mPager == null) {
            finish();
            return;
        }
        // The pager's view state is not saved by the framework. The current page comes back from
        // EXTRA_LOGICAL_PAGE_IDX after loading instead.
        mPager.setSaveEnabled(false);

        mIsPortrait = determineIsPortrait();
        // The controller looks up its views in the layout just set, so it must be created after
        // setupLayoutOnCreate.
        mPPDProgressController = initPPDProgressController();
        if (!isPPDMode())
            mPPDProgressController.hideProgress();

        // Default keyboard behaviour: pan the window and keep the keyboard hidden.
        // updateSoftInputMode changes this per page later.
        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        onPdfReaderActivityPostCreate(savedInstanceState);
        // No shared library means a background load. If that cannot even start, for example
        // because the file is missing, the activity closes.
        if (mPdfLib == null) {
            if (!firePdfLoadingStart())
                finish();
        }

        // An existing library for this file, as when the activity is recreated, is reused right
        // away with the saved bundle. The adapter takes its start position from that bundle.
        if (mPdfLib != null)
            fireOnPdfLoadingFinished(true, savedInstanceState);
    }

    /**
     * Meaningful only after getMaxAllTilesSizeBytes has run in this instance.
     */
    public boolean useRetinaRMicons() {
        return mIsRetinaScreen;
    }

    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
    }

    /**
     * Override to point the controller at other bar layouts. Either id may be missing from the
     * layout, in which case that bar is ignored.
     */
    protected PPDProgressController initPPDProgressController() {
        return new PPDProgressController(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
    }

    @Override
    public void ppdPagePdfReady(final int pageNo, int pdfNo, final boolean[] available) {
        final PdfLib lib = mPdfLib;
        if (lib != null && lib instanceof PPDCore) {
            ((PPDCore) lib).updateSingleFilesAvailabilityMap(available);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // find latest pdf available
                int progress = 1;
                for (int i = 0; i < available.length; ++i) { //loop all pdf pages
                    if (available[i])
                        progress = i + 1;
                }

                if (mPPDProgressController != null)
                    mPPDProgressController.updateProgress(available.length, progress);

                // The overlay's page data is refreshed only while the overlay is visible.
                if (isOverlayShown() && mOverlayController != null)
                    mOverlayController.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adapter over mPages that builds one fragment per view page. It turns the ViewPager's
     * primary-item callbacks into one selection event per position change. currentPosition starts
     * at -1 or at the saved STATE_VIEW_PAGE_IDX.
     */
    protected class PdfPagerAdapter extends FragmentStatePagerAdapter {
        int currentPosition;
        PageFragment primaryFragment;

        public PdfPagerAdapter(Bundle savedInstanceState) {
            super(getSupportFragmentManager());
            this.currentPosition = -1;

            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_VIEW_PAGE_IDX))
                currentPosition = savedInstanceState.getInt(STATE_VIEW_PAGE_IDX);
        }

        @Override
        public int getCount() {
            return getViewablePageCount();
        }

        /**
         * Fragments report their own position in the current mPages, so existing ones move after
         * inserts and removals. Any other object returns POSITION_NONE and is rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof PageFragment)
                return ((PageFragment) object).getPostion(mPages);
            else
                return POSITION_NONE;
        }

        /**
         * Custom view pages get their fragment from getCustomFragment, which returns null by
         * default, so a subclass that adds custom pages must override it.
         */
        @Override
        public Fragment getItem(int position) {
            PdfViewPage vp = mPages.get(position);

            if (vp.isCustomPage()) {
                return getCustomFragment(position, vp);
            } else {
                return getFragment(position);
            }
        }

        /**
         * The ViewPager calls this repeatedly for the same item. The current index fields are
         * refreshed on every call, but selection, deselection and last-page events fire only when
         * the position changes.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            boolean pageChanged = currentPosition != position;
            currentPosition = position;

            PageFragment oldPrimary = primaryFragment;
            primaryFragment = (PageFragment) object;

            if (object instanceof PdfViewPageFragment) {
                PdfViewPageFragment fragment = (PdfViewPageFragment) object;
                if (fragment.getPage() != null) {
                    // These fields back getCurrRawPageIdx and its siblings, so they are set before
                    // the dispatch below reads them back.
                    mCurrRawPagesIdx = fragment.getPage().getRawPageIdx();
                    mCurrLogicalPagesIdx = fragment.getPage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = fragment.getPage().getLogicalPageNo();
                }

                if (pageChanged) {
                    dispatchPdfPageSelected(PdfReaderActivity.this, fragment, position,
                            getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
                }
            } else {
                // Custom fragments take their indices from the view page they hold.
                if (primaryFragment.getViewPage() != null) {
                    mCurrRawPagesIdx = primaryFragment.getViewPage().getRawPageIdx();
                    mCurrLogicalPagesIdx = primaryFragment.getViewPage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = primaryFragment.getViewPage().getLogicalPageNo();
                }

                if (pageChanged) {
                    dispatchCustomPageSelected(PdfReaderActivity.this, primaryFragment, position);
                }
            }

            if (pageChanged) {
                // The old fragment is told first and receives the new one; then the new fragment
                // receives the old one. On the first selection oldPrimary is null.
                if (oldPrimary != null)
                    oldPrimary.onDeselected(primaryFragment);
                if (primaryFragment != null)
                    primaryFragment.onSelected(oldPrimary);

                // With 10 view pages, reaching position 9 fires the last-page event.
                if (position >= (getCount() - 1)) {
                    dispatchLastPageSelected(PdfReaderActivity.this, primaryFragment);
                }
            }
        }
    }

    /**
     * Budget for all tiles: half the VM's max heap (capped at Integer.MAX_VALUE), limited by
     * screen pixels times 32, and never below 24,000,000. Example: a 1080x1920 screen gives
     * 66,355,200, and with a 256 MB heap the half is 134,217,728, so the result is 66,355,200.
     */
    protected int getMaxAllTilesSizeBytes() {
        long maxRam = Runtime.getRuntime().maxMemory();
        if (maxRam > Integer.MAX_VALUE)
            maxRam = Integer.MAX_VALUE;
        long tilesMemoryLimit = maxRam >> 1;

        // compute bitmap capping from screen size
        Display rawDisplay = getWindowManager().getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        rawDisplay.getMetrics(displayMetrics);

        // a density above 1.6 counts as a retina screen
        if (displayMetrics.density > 1.6f)
            mIsRetinaScreen = true;

        // then finally crop size
        return Math.max(24000000, Math.min(displayMetrics.widthPixels * displayMetrics.heightPixels * 32, (int) tilesMemoryLimit));
    }

    /**
     * Per-tile budget: a third of the total budget, capped by
     * PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB and by 64 << 20 = 67,108,864 bytes. With the
     * 66,355,200 total above, the third is 22,118,400, which wins unless the configured megabyte
     * cap is smaller.
     */
    protected int getMaxSingleTileSizeBytes() {
        return Math.min(getMaxAllTilesSizeBytes() / 3, Math.min(PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB << 20, 64 << 20));
    }

    /**
     * Called from onCreate for a reused library and from PdfLoadTask.onPostExecute; a failed load
     * closes the activity. The page list must exist before the adapter, which counts it, and the
     * adapter must exist before the overlay and page selection.
     */
    protected void fireOnPdfLoadingFinished(boolean successful, Bundle savedInstanceState) {
        if (!successful) {
            finish();
            return;
        }

        // Portrait yields one view page per raw page; landscape groups pages into spreads.
        if (mIsPortrait) {
            mPages = pdfProcessPagesForPortrait(mPdfLib);
        } else {
            mPages = pdfProcessPagesForLandscape(mPdfLib);
        }

        if (mTileManager == null)
            mTileManager = new PdfTileManager(getPdfDir(), getMaxAllTilesSizeBytes(), getMaxSingleTileSizeBytes());

        // Static PdfView state is reset before the adapter starts creating page fragments.
        PdfView.resetStatics();
        mAdapter = new PdfPagerAdapter(savedInstanceState);
        mPager.setAdapter(mAdapter);
        mOverlayController = initOverlay();

        mTileManager.requestPreRenderAllThumbs();

        // Start page priority: a logical index extra, then a raw index extra, else raw page 0. A
        // saved bundle applied further down overrides this choice.
        if (getIntent() != null) {
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
                selectLogicalPageIdx(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
            } else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
                selectRawPageIdx(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
            } else {
                selectRawPageIdx(new int[]{0}, false);
            }

            trackOpeningIssue();
        }

        // From here on, onRestoreInstanceState applies bundles directly instead of deferring them.
        mIsLoaded = true;

        if (mStateToRestoreOnLoadingFinished != null) {
            onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
            mStateToRestoreOnLoadingFinished = null;
        }

        if (mOverlayController != null)
            mOverlayController.refreshState();

        // Refreshes the overlay state again 1000 ms later. Any throwable there, including one from
        // a null mOverlayController, is ignored.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mOverlayController.refreshState();
                } catch (Throwable t) {
                }
            }
        }, 1000);

        onPdfLoadingFinished(successful);
    }

    /**
     * The page number is 1-based, so raw index 0 is reported as page 1. If the current page is not
     * yet known, the throwable is swallowed and the flag stays false, so a later call can try
     * again.
     */
    protected void trackOpeningIssue() {
        if (!mOpeningIssueTracked) {
            try {
                int pageNo = getCurrRawPageIdx()[0] + 1;
                App.get().p4pTracking().trackIssueOpened(getPdfIssueId(), getPdfGroupId(), pageNo, "pdf");
                mOpeningIssueTracked = true;
            } catch (Throwable t) {
            }
        }
    }

    protected PdfOverlayController initOverlay() {
        return new PdfOverlayController();
    }

    protected void onPdfLoadingFinished(boolean successful) {
    }

    /**
     * Returns false when the file does not exist or the task cannot start, which makes onCreate
     * finish. The pdfLoadingStart hook runs after the task is queued.
     */
    protected boolean firePdfLoadingStart() {
        try {
            final File pdfFile = new File(getPdfFilePath());
            if (!pdfFile.exists())
                return false;

            mPdfLoadingTask = new PdfLoadTask();
            mPdfLoadingTask.execute(pdfFile);

            pdfLoadingStart();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    protected void pdfLoadingStart() {

    }

    /**
     * PPD documents register for progress broadcasts and ask the service to verify and fetch page
     * PDFs each time the activity starts; onStop unregisters. The progress bars are then matched
     * to overlay visibility.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (isPPDMode()) {
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, getPdfFile(), this);
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
        }

        if (mPPDProgressController != null)
            mPPDProgressController.onOverlayVisibilityChange(isOverlayShown());
    }

    /**
     * Clearing the field after unregistering keeps a later onStop from unregistering the same
     * receiver again. Any throwable here is ignored.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();

            if (mPPDBroadcastReceiver != null) {
                unregisterReceiver(mPPDBroadcastReceiver);
                mPPDBroadcastReceiver = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * When no load is running, the global instance is released. With no library loaded,
     * InteractiveObjectsManager.saveOnExit decides whether the process ends through
     * System.exit(0); with a library loaded, only the edited-cell marker is cleared. The
     * fullscreen gallery cache is released in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPdfLoadingTask == null) {
            PdfReaderActivity.mInstance = null;

            try {
                if (mPdfLib == null) {
                    if (!InteractiveObjectsManager.get().saveOnExit())
                        System.exit(0);
                } else
                    InteractiveObjectsManager.get().markEditedCell(null, null);

            } catch (Throwable t) {
            }
        }

        try {
            GalleryRect gallery = GalleryRect.getCurrActiveFullscreenGallery();
            if (gallery != null)
                gallery.destroyCache();
        } catch (Throwable t) {
        }
    }

    /**
     * Static access to the shared library for code without an activity reference; null before
     * loading and after exit.
     */
    public static PdfLib getLib() {
        return mPdfLib;
    }

    public PdfLib getPdfLib() {
        return mPdfLib;
    }

    /**
     * logicalPageCounter carries each page's getNextLogicalPageIdx into the next page, so logical
     * numbering runs on continuously across the document.
     */
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib lib) {
        ArrayList<PdfViewPage> pages = new ArrayList<>();

        int logicalPageCounter = 0;
        for (int i = 0; i < lib.getPageCount(); i++) {
            PdfViewPage p = new PdfViewPage(lib.getPage(i), logicalPageCounter);
            pages.add(p);
            logicalPageCounter = p.getNextLogicalPageIdx();
        }

        return pages;
    }

    /**
     * With getPdfLandscape50Zoom, every raw page stays alone. Otherwise the first page, the last
     * page and any double page stand alone, and the remaining single pages are paired two at a
     * time. Example with six single pages: [0], [1,2], [3,4], [5].
     */
    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib lib) {
        ArrayList<PdfViewPage> pages = new ArrayList<>();

        int logicalPageCounter = 0;
        for (int i = 0; i < lib.getPageCount(); i++) {
            PdfRawPage p = lib.getPage(i);
            if (getPdfLandscape50Zoom()) {
                PdfViewPage vp = new PdfViewPage(p, logicalPageCounter);
                pages.add(vp);
                logicalPageCounter = vp.getNextLogicalPageIdx();
            } else if (p.isDoublePage() || i == 0 || i == lib.getPageCount() - 1) {
                PdfViewPage vp = new PdfViewPage(p, logicalPageCounter);
                pages.add(vp);
                logicalPageCounter = vp.getNextLogicalPageIdx();
            } else if (i < lib.getPageCount() - 1) {
                // Advancing i consumes the partner. If the partner is not a single page, p is
                // shown alone and i steps back, so the next iteration handles the partner.
                PdfRawPage p2 = lib.getPage(++i);
                if (p2.isSinglePage()) {
                    PdfViewPage vp = new PdfViewPage(p, p2, logicalPageCounter);
                    pages.add(vp);
                    logicalPageCounter = vp.getNextLogicalPageIdx();
                } else {
                    PdfViewPage vp = new PdfViewPage(p, logicalPageCounter);
                    pages.add(vp);
                    logicalPageCounter = vp.getNextLogicalPageIdx();
                    --i;
                }
            }
        }

        return pages;
    }

    /**
     * Cloud bookmarks are keyed by raw page index and local ones by the page's first logical
     * index. Without local bookmarks loaded, no page counts as bookmarked.
     */
    protected boolean hasBookmark(PdfRawPage rawPage) {
        if (C.USES_CLOUD_BOOKMARKS)
            return CloudBookmarksManager.get().hasBookmark(getPdfIssueId(), rawPage.getIdx());
        else if (mDocBookmarks == null) {
            return false;
        } else {
            return mDocBookmarks.hasBookmark(rawPage.getLogicalPageIdx()[0]);
        }
    }

    /**
     * A spread counts as bookmarked only when every raw page in it is bookmarked. Null, empty or
     * out-of-range input, or any throwable, gives false.
     */
    protected boolean hasBookmark(int[] rawPageIdx) {
        try {
            if (rawPageIdx == null || rawPageIdx.length < 1)
                return false;

            for (int i = 0; i < rawPageIdx.length; ++i) {
                if (!hasBookmark(getAllPdfRawPages()[rawPageIdx[i]]))
                    return false;
            }

            return true;
        } catch (Throwable e) {
            return false;
        }
    }


    public PdfOverlayController getOverlayController() {
        return mOverlayController;
    }

    /**
     * Returns null past the end of the list or before the pages exist.
     */
    public PdfViewPage getViewPage(int viewPagePosition) {
        if (mPages != null && viewPagePosition < mPages.size())
            return mPages.get(viewPagePosition);
        else
            return null;
    }

    /**
     * Uses the adapter's last primary position, which is -1 until the pager first selects a page,
     * so null is returned until then.
     */
    public PdfViewPage getCurrentViewPage() {
        if (mAdapter != null && mAdapter.currentPosition >= 0 && mAdapter.currentPosition < mPages.size())
            return mPages.get(mAdapter.currentPosition);
        else
            return null;
    }

    public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(int rawPageIdx) {
        if (mPdfMedia == null)
            return null;
        else
            return mPdfMedia.getMediaForPage(rawPageIdx);
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public void showOverlayFromClick() {
        showOverlay();
    }

    public void hideOverlayFromClick() {
        hideOverlay();
    }

    public int getPdfDoublePageThumbWidth() {
        return mPdfPageDoubleThumbWidth;
    }

    public int getPdfPageThumbWidth() {
        return mPdfPageThumbWidth;
    }

    public int getPdfPageThumbHeight() {
        return mPdfPageThumbHeight;
    }

    protected PdfViewPageFragment getFragment(int position) {
        return PdfViewPageFragment.createForPosition(position);
    }

    protected PageFragment getCustomFragment(int position, PdfViewPage page) {
        return null;
    }

    /**
     * Prefers the server word index when it is enabled and available. It falls back to the
     * library's own search when local search is enabled and supported, and otherwise leaves search
     * off as null. The result is stored in the shared field and also returned.
     */
    protected PdfTextSearchController initTextSearch(PdfLib lib) {
        if (isServerTextSearchEnabled()) {
            PdfServerWordIndexSearchProvider searchProvider = new PdfServerWordIndexSearchProvider(
                    getPdfDir(), lib);

            if (searchProvider.isSearchAvailable())
                mTextSearchController = new PdfTextSearchController(searchProvider);
            else if (isLocalTextSearchEnabled() && lib.isSearchAvailable())
                mTextSearchController = new PdfTextSearchController(lib);
            else
                mTextSearchController = null;
        } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
            mTextSearchController = new PdfTextSearchController(lib);
        } else {
            mTextSearchController = null;
        }

        return mTextSearchController;
    }

    protected void initBookmarksManager() {
        BookmarksManager.init(getBaseContext());
    }

    /**
     * Created on first use and reused for every photo after that.
     */
    public TextImageRenderer getPhotoDescriptionImageRenderer(PdfMedia.PdfMediaItem photo) {
        if (mPhotoDescriptionImageRenderer == null)
            mPhotoDescriptionImageRenderer = TextImageRenderer.withLayout(R.layout.pdf_photo_description).create();

        return mPhotoDescriptionImageRenderer;
    }

    /**
     * Decodes the two dot bitmaps on the first call and returns the same array afterwards.
     */
    public Bitmap[] getMediaIndicatorDotsBitmaps(PdfMedia.PdfMediaItem media) {
        if (mMediaIndicatorDots == null) {
            mMediaIndicatorDots = new Bitmap[2];
            mMediaIndicatorDots[0] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_e);
            mMediaIndicatorDots[1] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_p);
        }

        return mMediaIndicatorDots;
    }

    public Bitmap getMediaCloseBtnBitmap(PdfMedia.PdfMediaItem media) {
        if (mMediaCloseBtnBitmap == null)
            mMediaCloseBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.close_x_btn);

        return mMediaCloseBtnBitmap;
    }

    /**
     * Acts only on the first item of the list and dispatches by type; true means the click was
     * handled. Video, viewable and external video clicks count as handled even when opening fails,
     * but are tracked only when the open succeeds. Articles need an article activity class
     * configured, and an internal page link jumps to its logical page.
     */
    public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> m) {
        PdfMedia.PdfMediaItem item = m.get(0);
        if (item == null)
            return false;

        if (mPdfMediaGestureTracker == null) {
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();
        }

        if (item instanceof PdfMedia.PdfVideo) {
            if (((PdfMedia.PdfVideo) item).launchVideo(this, getText(R.string.pdf_pick_video_player)))
                mPdfMediaGestureTracker.trackRichMedia(item, false);

            return true;
        } else if (item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson) {
            if (PdfReader.get().mArticleViewActivityClass == null)
                return false;

            if (PdfArticleViewActivity.showArticle(this, item, PdfReaderActivity.mPdfMedia)) {
                mPdfMediaGestureTracker.trackRichMedia(item, true);
                return true;
            } else {
                return false;
            }
        } else if (item instanceof PdfMedia.PdfHtml5) {
            if (PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) item, getPdfMedia())) {
                mPdfMediaGestureTracker.trackRichMedia(item, true);
                return true;
            } else {
                return false;
            }
        } else if (item instanceof PdfMedia.PdfViewable) {

            if (((PdfMedia.PdfViewable) item).view(this)) {
                mPdfMediaGestureTracker.trackRichMedia(item, false);
            }

            return true;
        } else if (item instanceof PdfMedia.PdfPage) {
            PdfMedia.PdfPage link = (PdfMedia.PdfPage) item;
            selectLogicalPageIdx(new int[]{link.getGotoPageLogicalIdx()}, false);
            mPdfMediaGestureTracker.trackRichMedia(item, true);
            return true;
        } else if (item instanceof PdfMedia.PdfVideoBrightcove) {

            try {
                openUrlInBrowser(((PdfMedia.PdfVideoBrightcove) item).getVideoUrl());

                mPdfMediaGestureTracker.trackRichMedia(item, false);

            } catch (Throwable t) {
            }

            return true;
        }
        return false;
    }

    /**
     * startActivity throws ActivityNotFoundException when no app can open the URL; the external
     * video branch of onPdfMediaClick catches it.
     */
    public void openUrlInBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Offers each item to the tracker in order and stops at the first one the tracker reports as
     * tracked; false means none was.
     */
    public boolean onPdfMediaGestureEvent(List<PdfMedia.PdfMediaItem> items, String gestureEvent) {
        if (mPdfMediaGestureTracker == null) {
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();
        }

        for (PdfMedia.PdfMediaItem item : items) {
            if (mPdfMediaGestureTracker.trackGesture(item, gestureEvent))
                return true;
        }

        return false;
    }

    /**
     * Override to supply another tracker. Both media handlers create it lazily through this
     * method.
     */
    public PdfMediaGestureTracker createPdfMediaGestureTracker() {
        return new PdfMediaItemArticleGestureTracker(this);
    }

    /**
     * Null after an onDestroy that ran with no load in progress.
     */
    public static PdfReaderActivity get() {
        return mInstance;
    }

    public PdfTileManager getTileManager() {
        return mTileManager;
    }

    /**
     * Must return the pager from the content view it sets; null makes onCreate finish the
     * activity.
     */
    protected ViewPager setupLayoutOnCreate() {
        setContentView(R.layout.pdf_reader_activity);
        return findViewById(R.id.pdfViewPager);
    }

    /**
     * Requires a loaded library.
     */
    public PdfRawPage[] getAllPdfRawPages() {
        return mPdfLib.getAllPages();
    }

    /**
     * Valid only after loading has built mPages.
     */
    public int getViewablePageCount() {
        return mPages.size();
    }

    /**
     * Moves the pager to the first non-custom view page that holds the requested logical page. The
     * current index fields are set first, so they reflect the target at once. A one-element
     * request matches a single page or either half of a spread, and a two-element request matches
     * on its second element. Longer arrays match only custom pages, by full equality. Example: in
     * landscape, [5] finds spread [4,5]. Returns false if nothing matches or the pages are not
     * built.
     */
    public boolean selectLogicalPageIdx(int pages[], boolean anim) {
        if (mPages == null)
            return false;

        if (pages.length == 1) {
            for (int i = 0; i < mPages.size(); ++i) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage())
                    continue;

                int[] rp = vp.getLogicalPageIdx();
                if (rp.length == 1 && rp[0] == pages[0]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, anim);
                    return true;
                } else if (rp.length == 2) {
                    if (rp[0] == pages[0] || rp[1] == pages[0]) {
                        mCurrRawPagesIdx = vp.getRawPageIdx();
                        mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                        mCurrLogicalPagesNo = vp.getLogicalPageNo();
                        mPager.setCurrentItem(i, anim);
                        return true;
                    }
                }
            }
        } else if (pages.length == 2) {
            for (int i = 0; i < mPages.size(); ++i) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage())
                    continue;

                int[] rp = vp.getLogicalPageIdx();
                if (rp.length == 1 && rp[0] == pages[1]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, anim);
                    return true;
                } else if (rp.length == 2) {
                    if (rp[0] == pages[1] || rp[1] == pages[1]) {
                        mCurrRawPagesIdx = vp.getRawPageIdx();
                        mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                        mCurrLogicalPagesNo = vp.getLogicalPageNo();
                        mPager.setCurrentItem(i, anim);
                        return true;
                    }
                }
            }
        } else {
            // custom pages carry -1000 as their first index
            if (pages[0] == -1000) {
                for (int i = 0; i < mPages.size(); ++i) {
                    PdfViewPage vp = mPages.get(i);
                    if (!vp.isCustomPage())
                        continue;

                    int[] rp = vp.getLogicalPageIdx();
                    // Custom pages must match element for element, marker included.
                    if (Arrays.equals(pages, rp)) {
                        mCurrRawPagesIdx = vp.getRawPageIdx();
                        mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                        mCurrLogicalPagesNo = vp.getLogicalPageNo();
                        mPager.setCurrentItem(i, anim);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same search as selectLogicalPageIdx, keyed by raw page indices instead of logical ones.
     * Loading uses it for a raw start page and for page 0.
     */
    public boolean selectRawPageIdx(int pages[], boolean anim) {
        if (mPages == null)
            return false;

        if (pages.length == 1) {
            for (int i = 0; i < mPages.size(); ++i) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage())
                    continue;

                int[] rp = vp.getRawPageIdx();
                if (rp.length == 1 && rp[0] == pages[0]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, anim);
                    return true;
                } else if (rp.length == 2) {
                    if (rp[0] == pages[0] || rp[1] == pages[0]) {
                        mCurrRawPagesIdx = vp.getRawPageIdx();
                        mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                        mCurrLogicalPagesNo = vp.getLogicalPageNo();
                        mPager.setCurrentItem(i, anim);
                        return true;
                    }
                }
            }
        } else if (pages.length == 2) {
            for (int i = 0; i < mPages.size(); ++i) {
                PdfViewPage vp = mPages.get(i);
                if (vp.isCustomPage())
                    continue;

                int[] rp = vp.getRawPageIdx();
                if (rp.length == 1 && rp[0] == pages[1]) {
                    mCurrRawPagesIdx = vp.getRawPageIdx();
                    mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                    mCurrLogicalPagesNo = vp.getLogicalPageNo();
                    mPager.setCurrentItem(i, anim);
                    return true;
                } else if (rp.length == 2) {
                    if (rp[0] == pages[1] || rp[1] == pages[1]) {
                        mCurrRawPagesIdx = vp.getRawPageIdx();
                        mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                        mCurrLogicalPagesNo = vp.getLogicalPageNo();
                        mPager.setCurrentItem(i, anim);
                        return true;
                    }
                }
            }
        } else {
            // custom pages carry -1000 as their first index
            if (pages[0] == -1000) {
                for (int i = 0; i < mPages.size(); ++i) {
                    PdfViewPage vp = mPages.get(i);
                    if (!vp.isCustomPage())
                        continue;

                    int[] rp = vp.getRawPageIdx();
                    if (Arrays.equals(pages, rp)) {
                        mCurrRawPagesIdx = vp.getRawPageIdx();
                        mCurrLogicalPagesIdx = vp.getLogicalPageIdx();
                        mCurrLogicalPagesNo = vp.getLogicalPageNo();
                        mPager.setCurrentItem(i, anim);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called for each added local bookmark. From SetBookmarkBitmapTask it runs on the background
     * thread, so overrides must not touch views directly.
     */
    protected void onBookmarkAdded(Bookmark b) {

    }

    /**
     * Called after the bookmarks for the given raw pages were removed, in both storage modes,
     * before the overlay refresh is posted.
     */
    protected void onBookmarkRemoved(int[] pages) {

    }

    public DocBookmarks getBookmarks() {
        return mDocBookmarks;
    }

    public PdfTextSearchController getTextSearch() {
        return mTextSearchController;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    /**
     * Cloud mode (C.USES_CLOUD_BOOKMARKS) saves each raw page immediately. Local mode needs loaded
     * bookmarks: it shows a blocking progress and starts a SetBookmarkTask, which renders the
     * bookmark images and hides the progress when done or failed.
     */
    public void setBookmark(int[] rawPageIdx) {
        if (C.USES_CLOUD_BOOKMARKS) {
            for (int i = 0; i < rawPageIdx.length; ++i)
                CloudBookmarksManager.get().setBookmark(getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(),
                        rawPageIdx[i]);
        } else {
            if (mDocBookmarks == null) {
                return;
            }

            showBlockingProgress(R.string.pinboardSetTask);
            mCurrSetBookmarkTask = new SetBookmarkTask(rawPageIdx, mDocBookmarks);
        }
    }

    /**
     * Saves a cut-out bitmap as a bookmark on a background task.
     */
    public void setBookmark(PdfRawPage page, Bitmap image) {
        new SetBookmarkBitmapTask(image, page).execute((Void) null);
    }

    /**
     * Local mode removes the bookmark of every logical page that each raw page covers. Without
     * loaded local bookmarks it returns early and skips both the hook and the refresh.
     */
    protected void unsetBookmark(int[] rawPageIdx) {
        if (C.USES_CLOUD_BOOKMARKS) {
            for (int i = 0; i < rawPageIdx.length; ++i)
                CloudBookmarksManager.get().unsetBookmark(getPdfIssueId(), rawPageIdx[i]);
        } else {
            if (mDocBookmarks == null) {
                return;
            }

            for (int i = 0; i < rawPageIdx.length; ++i) {
                PdfRawPage rp = getAllPdfRawPages()[rawPageIdx[i]];
                for (int j = 0; j < rp.getLogicalPageIdx().length; ++j) {
                    mDocBookmarks.removeBookmark(rp.getLogicalPageIdx()[j]);
                }
            }
        }

        onBookmarkRemoved(rawPageIdx);

        // The overlay refresh goes through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOverlayController != null)
                    mOverlayController.refreshState();
            }
        });
    }

    /**
     * Cut modes exist only on PDF page fragments, so a custom page or a missing primary fragment
     * gives false. Needs the adapter, so call it only after loading.
     */
    public boolean isCutModeActive() {
        PageFragment primary = mAdapter.primaryFragment;
        if (primary == null || !(primary instanceof PdfViewPageFragment))
            return false;

        return ((PdfViewPageFragment) primary).isCutModeActive();
    }

    public boolean initCutRectMode() {
        PageFragment primary = mAdapter.primaryFragment;
        if (primary == null || !(primary instanceof PdfViewPageFragment))
            return false;

        ((PdfViewPageFragment) primary).initCutRectMode();
        return true;
    }

    public boolean initCutFreeShapeMode() {
        PageFragment primary = mAdapter.primaryFragment;
        if (primary == null || !(primary instanceof PdfViewPageFragment))
            return false;

        ((PdfViewPageFragment) primary).initCutFreeShapeMode();
        return true;
    }

    /**
     * While the overlay toggle is on and the overlay is shown, back goes to the overlay
     * controller. Otherwise the primary fragment can consume back; if it does not, the reader
     * exits and closes the document.
     */
    @Override
    public void onBackPressed() {
        if (!mOverlayToggleEnabled || !isOverlayShown() || mOverlayController == null) {
            if (mAdapter != null && mAdapter.primaryFragment != null) {
                if (mAdapter.primaryFragment.onBackPressed())
                    return;
            }

            exit();
        } else {
            if (mOverlayController != null)
                mOverlayController.onBack();
        }
    }

    /**
     * Creates a local bookmark for each raw page and asks the tile manager to render that page
     * into the bookmark's file. The task completes once every requested file has been reported,
     * and a null file ends it with an error. All of the work starts in the constructor.
     */
    public class SetBookmarkTask implements PdfTileFileListener {
        int pageIdxs[];
        List<File> pendingFiles;
        String label = "";

        public SetBookmarkTask(int[] rawPageIdx, DocBookmarks docBookmarks) {
            pendingFiles = new ArrayList<File>();
            pageIdxs = rawPageIdx;

            // Bookmarks are stored under the first logical index, and spreads render at the double
            // width. Pages for which putBookmark returns no bookmark or no file are skipped.
            for (int i = 0; i < rawPageIdx.length; ++i) {
                PdfRawPage rp = getAllPdfRawPages()[rawPageIdx[i]];
                Bookmark b = mDocBookmarks.putBookmark(null, rp.getLogicalPageIdx()[0]);
                if (b != null && b.getBookmarkFile() != null) {
                    final File file = b.getBookmarkFile();
                    pendingFiles.add(file);

                    getTileManager().requestRenderToFile(pageIdxs[i],
                            rp.isDoublePage() ? mPdfPageDoubleBookmarkWidth : mPdfPageBookmarkWidth, mPdfPageBookmarkbHeight,
                            file, Bitmap.CompressFormat.PNG, 100, this);

                    onBookmarkAdded(b);
                }
            }
            // With nothing to render, for example when every putBookmark returned null, the task
            // completes at once.
            if (pendingFiles.isEmpty())
                finished();
        }

        /**
         * Both end states clear mCurrSetBookmarkTask, hide the blocking progress and post an
         * overlay refresh.
         */
        public void error() {
            mCurrSetBookmarkTask = null;
            hideBlockingProgress();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOverlayController != null)
                        mOverlayController.refreshState();
                }
            });
        }

        protected void finished() {
            mCurrSetBookmarkTask = null;
            hideBlockingProgress();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOverlayController != null)
                        mOverlayController.refreshState();
                }
            });
        }

        /**
         * synchronized, so callbacks for different files cannot change pendingFiles at the same
         * time. Each ready file removes every equal entry, and the last file completes the task.
         */
        @Override
        public synchronized void onPdfTileFileReady(File file, final int width, final int height) {
            if (pendingFiles == null)
                return; // an earlier file failed: the task has ended
            if (file == null) {
                error();
                pendingFiles = null;
                pageIdxs = null;
                return;
            }

            // Removing through the iterator avoids ConcurrentModificationException, and duplicate
            // entries of the same file are all dropped together.
            Iterator<File> it = pendingFiles.iterator();
            while (it.hasNext()) {
                File f = it.next();
                if (file.equals(f)) {
                    it.remove();
                }
            }

            if (pendingFiles.isEmpty())
                finished();
        }
    }

    /**
     * Shows a blocking progress, then stores the bitmap in the background as a cloud cut-out
     * bookmark or as a resized local screen-cut bookmark. Afterwards it hides the progress and
     * confirms on success.
     */
    public class SetBookmarkBitmapTask extends AsyncTask<Void, Void, Boolean> {
        Bitmap cutBitmap;
        int logicalPageIdx;
        PdfRawPage rawPage;

        public SetBookmarkBitmapTask(Bitmap cutBitmap, PdfRawPage page) {
            this.cutBitmap = cutBitmap;
            // The bookmark is filed under the page's first logical index.
            this.logicalPageIdx = page.getLogicalPageIdx()[0];
            rawPage = page;
        }

        @Override
        protected void onPreExecute() {
            showBlockingProgress(R.string.pdf_bookmark_adding);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (C.USES_CLOUD_BOOKMARKS) {
                CloudBookmark b = CloudBookmarksManager.getFactory().createCloudBookmarkCutOut(cutBitmap,
                        getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(), rawPage.getIdx());
                return CloudBookmarksManager.get().addBookmark(b);
            } else if (mDocBookmarks == null) {
                return false;
            } else {
                try {
                    int targetW = mPdfPageBookmarkWidth;
                    int targetH = mPdfPageBookmarkbHeight;

                    int bmW = cutBitmap.getWidth();
                    int bmH = cutBitmap.getHeight();

                    // Cut-outs wider than they are tall get the double-width box.
                    if (bmW > bmH)
                        targetW = mPdfPageDoubleBookmarkWidth;

                    Bitmap resized;
                    // Fits the bitmap inside targetW x targetH keeping its aspect ratio, and never
                    // enlarges it. Example with a 200x140 box: 600x200 is wider than the box
                    // ratio, so it becomes 200x(200*200/600) = 200x66. A 400x300 cut-out is
                    // relatively taller, so it becomes (400*140/300)x140 = 186x140.
                    if (bmW <= targetW && bmH <= targetH)
                        resized = cutBitmap;
                    else if (((float) bmW / bmH) >= ((float) targetW / targetH)) {
                        int newH = bmH * targetW / bmW;
                        resized = Bitmap.createScaledBitmap(cutBitmap, targetW, newH, true);
                    } else {
                        int newW = bmW * targetH / bmH;
                        resized = Bitmap.createScaledBitmap(cutBitmap, newW, targetH, true);
                    }

                    // onBookmarkAdded runs here on the background thread.
                    Bookmark b = mDocBookmarks.putScreenCutBookmark(resized, logicalPageIdx);
                    if (b != null)
                        onBookmarkAdded(b);

                    return b != null;
                } catch (Throwable t) {
                    return false;
                }
            }
        }

        /**
         * A failure only hides the progress; success also shows a confirmation dialog.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            hideBlockingProgress();
            if (result)
                showMsgOkDialog(0, R.string.pdf_bookmark_added, R.string.OK, null);
        }
    }

    /**
     * Remembers the current logical page and opens an adapter update before inserting; an index
     * equal to the size appends. Callers finish with notifyPagesDataChanged, which closes the
     * update and reselects the remembered page.
     */
    public boolean insertPage(int page, PdfViewPage newPage) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        mAdapter.startUpdate(mPager);
        if (page <= mPages.size()) {
            mPages.add(page, newPage);
            return true;
        }
        return false;
    }

    /**
     * Remembers the current logical page for notifyPagesDataChanged before removing.
     */
    public void removePage(PdfViewPage page) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        mPages.remove(page);
    }

    /**
     * An out-of-range index removes nothing but still records the current page.
     */
    public void removePage(int idx) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        if (idx >= 0 && idx < mPages.size()) {
            mPages.remove(idx);
        }
    }

    /**
     * Completes an insert or removal. It closes the adapter update, lets the pager query item
     * positions again, then reselects the page shown before the change, so the view does not jump
     * to whatever now sits at the old position.
     */
    public void notifyPagesDataChanged() {
        if (mAdapter != null) {
            mAdapter.finishUpdate(mPager);
            mAdapter.notifyDataSetChanged();

            if (mPreModificationLogicalPageIdx != null)
                selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
        }
    }

    /**
     * No-op when the toggle is disabled or there is no overlay. Otherwise the PPD bar moves from
     * the overlay to the reader layout.
     */
    public void hideOverlay() {
        if (mOverlayController != null && mOverlayToggleEnabled) {
            mOverlayController.hide();

            if (mPPDProgressController != null)
                mPPDProgressController.onOverlayVisibilityChange(false);
        }
    }

    /**
     * Also requires a known current page, because the overlay is shown for the current raw pages.
     */
    public void showOverlay() {
        if (mOverlayController != null && getCurrRawPageIdx() != null&&mOverlayToggleEnabled) {
            mOverlayController.show(getCurrRawPageIdx());

            if (mPPDProgressController != null)
                mPPDProgressController.onOverlayVisibilityChange(true);
        }
    }

    public boolean isOverlayShown() {
        if (mOverlayController == null)
            return false;
        else
            return mOverlayController.isShown();
    }

    /**
     * Layout click handler with the same effect as back while the overlay is shown.
     */
    public void layoutOverlayBack(View v) {
        if (mOverlayController != null)
            mOverlayController.onBack();
    }

    /**
     * Saves the current logical page, the overlay visibility and the pager position.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(PdfReaderActivity.EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
        outState.putBoolean(PdfReaderActivity.EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
        if (mAdapter != null)
            outState.putInt(STATE_VIEW_PAGE_IDX, mAdapter.currentPosition);
    }

    /**
     * Before loading ends, the bundle is parked and later replayed by fireOnPdfLoadingFinished.
     * After loading, it reselects the saved logical page and reopens the overlay if it was shown.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (!mIsLoaded) {
            mStateToRestoreOnLoadingFinished = savedInstanceState;
        } else {
            int[] pageIdx = savedInstanceState.getIntArray(PdfReaderActivity.EXTRA_LOGICAL_PAGE_IDX);
            if (pageIdx != null)
                selectLogicalPageIdx(pageIdx, false);

            if (savedInstanceState.getBoolean(PdfReaderActivity.EXTRA_IS_OVERLAY_SHOWN, false)) {
                showOverlay();
            }
        }
    }

    /**
     * Opens the document in the background together with media, bookmarks and search, and
     * publishes the library in onPostExecute; any throwable counts as a failure.
     */
    public class PdfLoadTask extends AsyncTask<File, Void, Boolean> {
        PdfLib loadedLib;

        public PdfLoadTask() {
            loadedLib = null;
        }

        @Override
        protected Boolean doInBackground(File... params) {
            try {
                final File pdfFile = params[0];

                loadedLib = pdfLoadLibInstanceForFile(pdfFile);
                if (loadedLib == null)
                    return false;

                // Media are read only when the document declares them, and the media root is the
                // parent of the library's PDF directory.
                if (getPdfHasMedia()) {
                    PdfMediaManager.init(loadedLib.getPdfDir().getParentFile());
                    PdfReaderActivity.mPdfMedia = PdfMediaManager.getMedia(loadedLib.getPdfDir());
                }

                // Local bookmarks load when none are set yet and a bookmark prefix exists;
                // otherwise DocBookmarksDisabled is installed.
                if (!C.USES_CLOUD_BOOKMARKS) {
                    if (mDocBookmarks == null && getPdfBookmarksPreffix() != null) {
                        initBookmarksManager();
                        mDocBookmarks = BookmarksManager.get().loadDocData(getPdfBookmarksPreffix());
                    } else
                        mDocBookmarks = new DocBookmarksDisabled();
                }

                mTextSearchController = initTextSearch(loadedLib);

                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the bookmarks, library and media are cleared before
            // fireOnPdfLoadingFinished closes the activity.
            if (result) {
                PdfReaderActivity.mPdfLib = loadedLib;
            } else {
                mDocBookmarks = null;
                PdfReaderActivity.mPdfLib = null;
                PdfReaderActivity.mPdfMedia = null;
            }

            fireOnPdfLoadingFinished(result, null);

            // Cleared last, so onDestroy treats the load as running until the finish handler has
            // returned.
            mPdfLoadingTask = null;
        }
    }

    /**
     * A directory with a PPD zip template is opened as a PPDCore, which also starts the
     * verify-and-download request. Anything else opens as a PDFCore with the native memory cap
     * from PdfReader. A failed load() returns null, which PdfLoadTask reports as failure.
     */
    protected PdfLib pdfLoadLibInstanceForFile(File pdfFile) {
        if (pdfFile.isDirectory() && getPPDZipUrlTemplate() != null) {
            PdfLib lib = new PPDCore(pdfFile);
            if (!lib.load())
                return null;

            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);

            return lib;
        } else {
            PdfLib lib = new PDFCore(pdfFile.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
            if (!lib.load())
                return null;

            return lib;
        }
    }

    public WindowInsetsCompat getCurrentWindowInsets() {
        return mCurrentWindowInsets;
    }

    /**
     * Resize mode applies only when resize is requested and
     * windowSoftInputAdjustResizeCrosswordsPageOnly returns true; it also installs a listener that
     * records the latest insets and passes them on. Otherwise pan mode is set. The keyboard is
     * hidden only when resize is false, so a crossword page without the resize option keeps the
     * keyboard open.
     */
    public void updateSoftInputMode(boolean resize) {
        if (getWindow() != null) {
            if (resize && windowSoftInputAdjustResizeCrosswordsPageOnly()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        mCurrentWindowInsets = insets;
                        return ViewCompat.onApplyWindowInsets(v, insets);
                    }
                });
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                if (!resize) {
                    try {
                        hideKeyboard(getWindow().getDecorView());
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Looks up the interactive objects of each half of the view page and reports whether any of
     * them is a crossword.
     */
    private boolean hasCrosswords(PdfViewPage viewPage) {
        if (viewPage == null)
            return false;

        if (viewPage.getPage1() != null) {
            InteractiveObjectsManager.InteractivePage p = InteractiveObjectsManager.get().getInteractivePage(viewPage.getPage1().getIdx());
            if (p != null) {
                for (InteractiveObject o : p.objects) {
                    if (o.getType() == InteractiveObject.TYPE.CROSSWORD)
                        return true;
                }
            }
        }
        if (viewPage.getPage2() != null) {
            InteractiveObjectsManager.InteractivePage p = InteractiveObjectsManager.get().getInteractivePage(viewPage.getPage2().getIdx());
            if (p == null)
                return false;
            else {
                for (InteractiveObject o : p.objects) {
                    if (o.getType() == InteractiveObject.TYPE.CROSSWORD)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Defaults to false, so crossword pages stay in pan mode; override to enable resize mode.
     */
    public boolean windowSoftInputAdjustResizeCrosswordsPageOnly() {
        return false;
    }

    /**
     * Closes the document, saves the cloud last-read page and shuts the cloud manager down. It
     * then clears shared state, so the next onCreate loads from scratch, and finishes. Failures
     * while closing are printed and do not stop the cleanup.
     */
    @Override
    public void exit() {
        try {
            if (mPdfLib != null) {
                mPdfLib.closeFile(true);
            }
            mDocBookmarks = null;

            if (C.USES_CLOUD_BOOKMARKS) {
                if (getCurrRawPageIdx() != null)
                    CloudBookmarksManager.get().setLastReadPage(getPdfIssueId(), getCurrRawPageIdx()[0]);
                CloudBookmarksManager.get().shutdown();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        PdfReaderActivity.mPdfLib = null;
        PdfReaderActivity.mPdfMedia = null;
        mTileManager = null;
        mTextSearchController = null;

        finish();
    }

    public void onPdfViewCutModeFinished() {
    }

    public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.PdfMediaItem item, RectF scaledRect, float pageDx) {

    }

    /**
     * Return true to mark the gesture as handled; the default is false.
     */
    public boolean pdfViewLongPressOverride(PdfView pdfView) {
        return false;
    }

    public boolean pdfView2FingerTapOverride(PdfView pdfView) {
        return false;
    }

    public boolean pdfViewCutModeBtnOverride(int idx) {
        return false;
    }

    public void layoutHideOverlay(View v) {
        hideOverlay();
    }

    public void layoutShowOverlay(View v) {
        showOverlay();
    }

    public void layoutCloseReader(View v) {
        exit();
    }

    /**
     * Waits delay ms, then passes the same delay on to the primary fragment's postInvalidate. A
     * missing adapter or fragment is ignored.
     */
    public void postInvalidate(final int delay) {
        if (mPager != null) {
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdapter.primaryFragment.postInvalidate(delay);
                    } catch (Throwable t) {
                    }
                }
            }, delay);
        }
    }

    /**
     * The overlay controller gets first claim on activity results, and unhandled ones go to the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mOverlayController != null && mOverlayController.handleOnActivityResult(requestCode, resultCode, data))
            return;
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Events are ignored, returning false, unless the activity is resumed. A bookmark update
     * refreshes the overlay, and any other event still returns true.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (!isResumedAux())
            return false;

        if (event.equals("evBookmarksUpdated")) {
            if (mOverlayController != null)
                mOverlayController.refreshState();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EV.register("evBookmarksUpdated", this);
    }

    /**
     * Keeps two copies of the PPD download progress, one in the reader layout and one in the
     * overlay, and shows at most one. The overlay copy shows while the overlay is visible and the
     * reader copy otherwise; neither shows once downloading is complete.
     */
    public class PPDProgressController {
        protected View mReaderLayout;
        protected TextView mReaderProgressText;
        protected ProgressBar mReaderProgressBar;
        protected boolean mIsPPDProgressShown;

        protected View mOverlayLayout;
        protected TextView mOverlayProgressText;
        protected ProgressBar mOverlayProgressBar;

        /**
         * Either layout may be missing. Its views then stay null, and every update skips them.
         */
        public PPDProgressController(int readerLayoutId, int overlayLayoutId) {
            mIsPPDProgressShown = false;

            mReaderLayout = findViewById(readerLayoutId);
            if (mReaderLayout != null) {
                mReaderProgressBar = mReaderLayout.findViewById(R.id.ppdProgressBar);
                mReaderProgressText = mReaderLayout.findViewById(R.id.ppdProgressTextView);
            }

            mOverlayLayout = findViewById(overlayLayoutId);
            if (mOverlayLayout != null) {
                mOverlayProgressBar = mOverlayLayout.findViewById(R.id.ppdProgressBar);
                mOverlayProgressText = mOverlayLayout.findViewById(R.id.ppdProgressTextView);
            }

        }

        public void hideProgress() {
            mIsPPDProgressShown = false;

            if (mReaderLayout != null)
                mReaderLayout.setVisibility(View.GONE);

            if (mOverlayLayout != null)
                mOverlayLayout.setVisibility(View.GONE);
        }

        public void onOverlayVisibilityChange(boolean isOverlayShown) {
            if (!mIsPPDProgressShown) {
                if (mReaderLayout != null)
                    mReaderLayout.setVisibility(View.GONE);
                if (mOverlayLayout != null)
                    mOverlayLayout.setVisibility(View.GONE);
            } else if (isOverlayShown) {
                if (mReaderLayout != null)
                    mReaderLayout.setVisibility(View.GONE);
                if (mOverlayLayout != null)
                    mOverlayLayout.setVisibility(View.VISIBLE);
            } else {
                if (mReaderLayout != null)
                    mReaderLayout.setVisibility(View.VISIBLE);
                if (mOverlayLayout != null)
                    mOverlayLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Progress counts as shown only while the current count is below the total: 4 of 5 shows a
         * bar, while 5 of 5 hides both.
         */
        public void updateProgress(int totalPdfFiles, int currentPdfFile) {
            mIsPPDProgressShown = currentPdfFile < totalPdfFiles;

            if (mReaderProgressBar != null) {
                mReaderProgressBar.setMax(totalPdfFiles);
                mReaderProgressBar.setProgress(currentPdfFile);
            }

            if (mOverlayProgressBar != null) {
                mOverlayProgressBar.setMax(totalPdfFiles);
                mOverlayProgressBar.setProgress(currentPdfFile);
            }

            String value = currentPdfFile + " / " + totalPdfFiles;
            if (mReaderProgressText != null) {
                mReaderProgressText.setText(value);
            }

            if (mOverlayProgressText != null) {
                mOverlayProgressText.setText(value);
            }

            onOverlayVisibilityChange(PdfReaderActivity.this.isOverlayShown());
        }
    }
}
