/*
 * Runs the newspaper PDF reader screen on top of PdfReaderActivity, adding a thumbnail overlay, a
 * left drawer holding the article index, a search panel, page sharing, printing and bookmarks.
 * Launch settings come in through intent extras in readPropertiesFromIntent and go back out in
 * writePropertiesToIntent, while the static mOpenedArticleIdTag names one article to open once the
 * PDF has loaded. The inner IndexOverlayController owns the toolbar buttons, the thumbnail strip
 * and the drawer, and it routes every click. SearchController binds the search cloud views and
 * updates the hit count from search callbacks that it posts to the UI thread. Overlay, index and
 * search are kept apart: opening one usually hides or closes the others.
 */
package com.obnomex.epaper.reader;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfOverlayController;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.util.print.PrintUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@SuppressLint("RtlHardcoded")
public class MOLPdfReaderActivity extends PdfReaderActivity {
    /**
     * Static, so the tag outlives a single activity instance in the process; it is cleared to the
     * empty string after loading finishes, and both null and empty mean no article to open.
     */
    protected static String mOpenedArticleIdTag; //Required to auto-open an article

    private DrawerLayout mDrawerLayout;

    private String mGApdfTrackingLabel;
    private String mGAarticleTrackingLabel;

    private String mGroupName;
    private String mCoverUrl;
    private boolean mIsBeilage;

    private View mPdfLoading;

    private int[] AD_PAGES = {2, 4, 10};

    public static final String EXTRA_IS_BEILAGE = "PDF_IS_BEILAGE"; //Extra für Beilagen, generell auf false setzen
    public static final String EXTRA_GROUP_NAME = "GROUP_NAME"; //Extra für Name der Zeitung/Beilage
    public static final String EXTRA_COVER_URL = "PDF_COVER_URL"; // URL Extra für Bild der Beilage
    public static final String EXTRA_ADS_SUPPORTED = "ADS_SUPPORTED";
    public static final String EXTRA_PDF_ARTICLE_ID_TAG = "extra_pdf_article_id_tag"; //Used to secondarily pass ArticleID tag.
    public static final String EXTRA_FEEDBACK_DEVICE_ID = "extra_feedback_device_id"; //Used for secondarily passing DeviceID (for Feedback posting)
    public static final String EXTRA_FEEDBACK_OS_VERSION = "extra_feedback_os_version"; //Used for secondarily passing OS Version (for Feedback posting)
    public static final String EXTRA_FEEDBACK_HARDWARE_NAME = "extra_feedback_hardware_name"; //Used for secondarily passing Hardware Name (for Feedback posting)
    public static final String EXTRA_FEEDBACK_APP_ID = "extra_feedback_app_id"; //Used for secondarily passing App ID name (for Feedback posting)
    public static final String EXTRA_FEEDBACK_APP_VERSION = "extra_feedback_app_version"; //Used for secondarily passing app version (for Feedback posting)
    public static final String EXTRA_FEEDBACK_STORAGE_REMAINING = "extra_feedback_storage_remaining"; //Used for secondarily passing storage space (for Feedback posting)
    public static final String EXTRA_FEEDBACK_APP_NAME = "extra_feedback_app_name"; //Used for secondarily passing app name (for Feedback posting)

    @Override
    protected void readPropertiesFromIntent() {
        // The base class reads its own extras first; the fields below are then filled from the
        // same launch intent, and a missing string extra leaves its field null.
        super.readPropertiesFromIntent();
        Intent intent = getIntent();
        mCoverUrl = intent.getStringExtra(EXTRA_COVER_URL);
        mIsBeilage = intent.getBooleanExtra(EXTRA_IS_BEILAGE, false);
        mGroupName = intent.getStringExtra(EXTRA_GROUP_NAME);

        // These two keys must match the literals in writePropertiesToIntent character for
        // character, including the odd casing of the article label key, or the labels are lost
        // when the intent is rebuilt.
        mGApdfTrackingLabel = intent.getStringExtra("gaPdfTrackingLabel");
        mGAarticleTrackingLabel = intent.getStringExtra("gaArticleTrackingLAbel");

        //Read ArticleID from secondary Extra
        if (getIntent().hasExtra(EXTRA_PDF_ARTICLE_ID_TAG)) {
            // Only overwritten when the extra is present, so without it the static field keeps
            // whatever an earlier instance left there.
            mOpenedArticleIdTag = getIntent().getStringExtra(EXTRA_PDF_ARTICLE_ID_TAG);
        }

        //Read Extras to get the values needed for the Feedback Popup
        PopupRatingManager.INSTANCE.setFeedbackAndroidHardwareName(getIntent().getStringExtra(EXTRA_FEEDBACK_HARDWARE_NAME));
        // Each setter receives null when its extra is absent; the values go into the shared
        // PopupRatingManager singleton, which onResume and onPause later hand this activity to.
        PopupRatingManager.INSTANCE.setFeedbackAndroidOSVersion(getIntent().getStringExtra(EXTRA_FEEDBACK_OS_VERSION));
        PopupRatingManager.INSTANCE.setFeedbackAppID(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_ID));
        PopupRatingManager.INSTANCE.setFeedbackDeviceID(getIntent().getStringExtra(EXTRA_FEEDBACK_DEVICE_ID));
        PopupRatingManager.INSTANCE.setFeedbackStorageRemaining(getIntent().getStringExtra(EXTRA_FEEDBACK_STORAGE_REMAINING));
        PopupRatingManager.INSTANCE.setFeedbackAppVersion(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_VERSION));
        PopupRatingManager.INSTANCE.setFeedbackAppName(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_NAME));
    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        // Mirrors readPropertiesFromIntent so that an intent built from this activity reopens the
        // reader with the same cover, supplement flag, group name and tracking labels.
        super.writePropertiesToIntent(intent);
        intent.putExtra(EXTRA_COVER_URL, mCoverUrl);
        intent.putExtra(EXTRA_IS_BEILAGE, mIsBeilage);
        intent.putExtra(EXTRA_GROUP_NAME, mGroupName);
        // A fixed value, not taken from any field of this class.
        intent.putExtra("CustomSetOfArticles", "allItems");

        intent.putExtra("gaPdfTrackingLabel", mGApdfTrackingLabel);
        intent.putExtra("gaArticleTrackingLAbel", mGAarticleTrackingLabel);

        // After loading, this writes the empty string, which autoOpenArticle and the loading view
        // both treat as no article to open.
        intent.putExtra(EXTRA_PDF_ARTICLE_ID_TAG, mOpenedArticleIdTag); //Required to secondarily pass ArticleID tag.
    }

    @Override
    protected boolean supportsCustomAnimations() {
        // Opting out of the base class's custom animations; exit sets its own pop_in/pop_out
        // transition instead.
        return false;
    }

    @Override
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
        // Reads the same two tracking labels as readPropertiesFromIntent, straight from the launch
        // intent, so they are set during this early creation hook as well.
        mGApdfTrackingLabel = getIntent().getStringExtra("gaPdfTrackingLabel");
        mGAarticleTrackingLabel = getIntent().getStringExtra("gaArticleTrackingLAbel");
    }

    @Override
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
        // The loading view covers the reader only while an article is waiting to be auto-opened;
        // with no tag it is hidden at once, and onPdfLoadingFinished hides it in every case.
        mPdfLoading = findViewById(R.id.pdfLoadingView);
        if (mPdfLoading != null) {
            if (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty()) {
                mPdfLoading.setVisibility(View.GONE);

            } else {
                mPdfLoading.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    protected void onPdfLoadingFinished(boolean success) {
        super.onPdfLoadingFinished(success);

        // The menu button opens the article index drawer, so it is shown only when XML features
        // are on, the PDF has media, and at least one page carries a PdfArticleJson item;
        // otherwise it is GONE.
        if (BaseApp.get().hasXmlFeatures()) {
            final View overflowBtn = findViewById(R.id.pdf_menuButton);
            if (overflowBtn != null) {
                if (getPdfHasMedia() && getPdfMedia() != null) {
                    boolean hasArticles = false;
                    // Scans pages in order and stops at the first article found: the inner break
                    // leaves the item loop and the check below leaves the page loop, so a PDF
                    // whose page 0 has an article costs a single page lookup.
                    for (int i = 0; i < getPdfMedia().getPagesCount(); i++) {
                        List<PdfMedia.PdfMediaItem> medias = getPdfMedia().getMediaForPage(i);
                        if (medias != null && medias.size() > 0) {
                            for (PdfMedia.PdfMediaItem item : medias) {
                                if (item instanceof PdfMedia.PdfArticleJson) {
                                    hasArticles = true;
                                    break;
                                }
                            }
                        }
                        if (hasArticles) {
                            break;
                        }
                    }
                    overflowBtn.setVisibility(hasArticles ? View.VISIBLE : View.GONE);
                } else {
                    overflowBtn.setVisibility(View.GONE);
                }
            }
        } else {
            final View overflowBtn = findViewById(R.id.pdf_menuButton);
            if (overflowBtn != null) {
                overflowBtn.setVisibility(View.GONE);
            }
        }

        // Auto-open needs media to search; the tag is then cleared whether or not a matching
        // article was found, so a later load or onResume does not show the loading view or reopen
        // it.
        if (getPdfHasMedia()) {
            autoOpenArticle();
        }
        mOpenedArticleIdTag = "";
        // Removing the extra keeps a reread of this intent from restoring the tag.
        getIntent().removeExtra(EXTRA_PDF_ARTICLE_ID_TAG);
        if (mPdfLoading != null) mPdfLoading.setVisibility(View.GONE);

    }

    @Override
    protected void onPdfPageSelected(PdfViewPageFragment fragment, int viewPageIdx, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {
        // Every page change brings the toolbar chrome back; the cast holds because initOverlay
        // always creates an IndexOverlayController.
        if (mOverlayController != null) {
            ((IndexOverlayController) mOverlayController).setChromeHidden(false);
        }
        // One screen hit per logical page shown: a spread with logical page numbers 4 and 5 sends
        // one hit ending in "|S.4" and a second ending in "|S.5", while a single page sends only
        // the first.
        BaseApp.get().getGA().trackScreen("Lesemodus|Seitenansicht|" + mGApdfTrackingLabel + "|S." + logicalPageNo[0]);
        if (logicalPageNo.length > 1) {
            BaseApp.get().getGA().trackScreen("Lesemodus|Seitenansicht|" + mGApdfTrackingLabel + "|S." + logicalPageNo[1]);
        }
    }

    /**
     * Walks all pages and their media in order and opens the first PdfArticleJson whose string id
     * equals the tag, then clears the tag and returns, so a duplicated id opens only its first
     * occurrence; it assumes getPdfMedia() is non-null, which the caller checks through
     * getPdfHasMedia().
     */
    private void autoOpenArticle() {
        if (mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty()) {
            for (int i = 0; i < getPdfMedia().getPagesCount(); i++) {
                List<PdfMedia.PdfMediaItem> medias = getPdfMedia().getMediaForPage(i);
                if (medias != null) {
                    for (PdfMedia.PdfMediaItem item : medias) {
                        if (item instanceof PdfMedia.PdfArticleJson) {
                            PdfMedia.PdfArticleJson a = (PdfMedia.PdfArticleJson) item;
                            if (a.getArticleStringId().equals(mOpenedArticleIdTag)) {
                                PdfArticleViewActivity.showArticle(this, item, PdfReaderActivity.mPdfMedia);
                                mOpenedArticleIdTag = "";
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showOverlay() {
        // Showing the thumbnail overlay closes the index drawer so the two never cover the page
        // together.
        super.showOverlay();

        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT, true);
        }
    }

    /**
     * Left empty, so this click path opens no overlay; the thumbs button shows it through
     * showOverlay instead.
     */
    @Override
    public void showOverlayFromClick() {
    }

    /**
     * This and the next two methods do nothing, or report false, when the overlay controller is
     * not an IndexOverlayController.
     */
    public void showIndex() {
        if (getMOLOverlayController() != null) {
            getMOLOverlayController().openIndex();
        }
    }

    public void hideIndex() {
        if (getMOLOverlayController() != null) {
            getMOLOverlayController().closeIndex();
        }
    }

    public boolean isIndexShown() {
        if (getMOLOverlayController() != null) {
            return getMOLOverlayController().isIndexOpen();
        }
        return false;
    }

    /**
     * Returns null rather than throwing when the base overlay controller is absent or of another
     * type, so every caller guards with a null check.
     */
    private IndexOverlayController getMOLOverlayController() {
        if (getOverlayController() instanceof IndexOverlayController) {
            return (IndexOverlayController) getOverlayController();
        }
        return null;
    }

    @Override
    protected PdfOverlayController initOverlay() {
        return new IndexOverlayController();
    }

    @Override
    protected PdfTextSearchController initTextSearch(PdfLib lib) {
        // Provider priority: the server word index when server search is enabled and its data is
        // available, then the local PDF library when local search is enabled and supported, else
        // null, which leaves the reader without text search.
        if (isServerTextSearchEnabled()) {
            PdfServerWordIndexSearchProvider provider = new PdfServerWordIndexSearchProvider(getPdfDir(), lib);
            if (provider.isSearchAvailable()) {
                // mTextSearchController is a static field of PdfReaderActivity (openSearch reaches
                // it through the class name), so the chosen controller is what the rest of the
                // reader sees.
                mTextSearchController = new SearchController(provider, findViewById(R.id.pdfSearchCloud));
            } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
                mTextSearchController = new SearchController(lib, findViewById(R.id.pdfSearchCloud));
            } else {
                mTextSearchController = null;
            }
        } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
            mTextSearchController = new SearchController(lib, findViewById(R.id.pdfSearchCloud));
        } else {
            mTextSearchController = null;
        }
        return mTextSearchController;
    }

    public boolean isBeilagePdf() {
        return mIsBeilage;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search panel and is consumed; only with search closed does the
        // base back handling run.
        if (getMOLOverlayController() != null && getMOLOverlayController().isSearchOpen()) {
            getMOLOverlayController().closeSearch();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (getMOLOverlayController() != null) {
            if (mDrawerLayout != null) {
                // Detaches the overlay controller from the drawer so the drawer holds no listener
                // into this destroyed activity.
                mDrawerLayout.removeDrawerListener(getMOLOverlayController());
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getMOLOverlayController() != null) {
            // Recomputes the overlay slide animation in case the container height changed while
            // paused.
            getMOLOverlayController().updateLayoutTransition();
            if (mDrawerLayout != null) {
                // Removing before adding keeps exactly one registration, since
                // IndexOverlayController.init also adds itself and onResume runs on every return
                // to the screen.
                mDrawerLayout.removeDrawerListener(getMOLOverlayController());
                mDrawerLayout.addDrawerListener(getMOLOverlayController());
            }
        }
        if (mPdfLoading != null) {
            // Hides the loading view when no article is pending, for example after the tag was
            // cleared while the activity was in the background.
            if (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty()) {
                mPdfLoading.setVisibility(View.GONE);
            }
        }
        PopupRatingManager.INSTANCE.onApplicationResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Bookmarks set or removed in this session are pushed to the cloud each time the reader
        // leaves the screen.
        CloudBookmarksManager.get().synchronize();
    }

    @Override
    protected void onPause() {
        PopupRatingManager.INSTANCE.onApplicationPause(this);
        super.onPause();
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer layout is looked up here, after the base creation, and is read later by the
        // overlay controller and the lifecycle methods.
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // The insets listener compares children against mDrawerLayout; until the assignment on the
        // next line runs, no child matches and every child gets the unmodified insets.
        findViewById(R.id.pdfMainLayout).setOnApplyWindowInsetsListener(mInsetListener);
        mDrawerLayout = findViewById(R.id.pdfDrawerLayout);

        if (mDrawerLayout != null) {
            mDrawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
        }

        // Restores the panel state saved by onSaveInstanceState; the keys "indexOpened" and
        // "searchOpened" must stay identical in both methods.
        if (savedInstanceState != null) {
            //Opening Index Menu
            if (savedInstanceState.getBoolean("indexOpened", false)) {
                showIndex();
            }

            //Opening Search Menu
            if (getMOLOverlayController() != null) {
                if (savedInstanceState.getBoolean("searchOpened", false)) {
                    // Search is set explicitly in both directions so that the restored visibility
                    // of the search cloud matches the saved flag.
                    getMOLOverlayController().openSearch();
                } else {
                    getMOLOverlayController().closeSearch();
                }
            }
        }
    }

    public String getGATrackingLabel() {
        return mGApdfTrackingLabel;
    }

    public String getRessortForPage(int pageIdx) {
        // Returns the first non-empty value of the "resort" key found among the page's
        // PdfArticleJson items, or null when there is no media, no article, no content or only
        // empty values; optString with a null fallback yields null for a missing key.
        final PdfMedia m = getPdfMedia();
        if (m != null) {
            final List<PdfMedia.PdfMediaItem> items = m.getMediaForPage(pageIdx);
            if (items != null) {
                for (PdfMedia.PdfMediaItem item : items) {
                    if (item instanceof PdfMedia.PdfArticleJson) {
                        final PdfMedia.PdfArticleJson a = (PdfMedia.PdfArticleJson) item;
                        final String rs = a.getContent() != null ? a.getContent().optString("resort", null) : null;
                        if (rs != null && rs.length() > 0) {
                            return rs;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save index menu state
        super.onSaveInstanceState(outState);
        // isIndexShown is false when the controller is missing, so a closed or absent drawer both
        // restore as closed.
        outState.putBoolean("indexOpened", isIndexShown());

        //Save search menu state
        if (getMOLOverlayController() != null) {
            // Written only when the controller exists; otherwise the restore side falls back to
            // its default of false.
            outState.putBoolean("searchOpened", getMOLOverlayController().isSearchOpen());
        }
    }

    @Override
    protected void fireOnPdfLoadingFinished(boolean ok, Bundle params) {
        super.fireOnPdfLoadingFinished(ok, params);

        // After the base notification the index fragment rebuilds its list from the newly loaded
        // PDF; nothing happens when the fragment is not attached under its tag.
        MOLPdfIndexFragment f = getIndexFragment();
        if (f != null) {
            f.reloadContent();
        }
    }

    private List<PdfViewPage> processPagesForAds(List<PdfViewPage> result) {
        if (BaseApp.get().usesGoogleAdsInPdfReader() && adsSupported()) {

            for (int i = 0; i < result.size(); i++) {
                PdfViewPage p = result.get(i);

                for (int l = 0; l < p.getLogicalPageIdx().length; l++) {
                    int pIdx = p.getLogicalPageIdx()[l];

                    for (int a = 0; a < AD_PAGES.length; a++) {
                        if (pIdx == AD_PAGES[a]) {
                            // ok, this page is configured...
                            String ressort = getRessortForPage(pIdx);

                            final int adSlotPage = pIdx + 1; // ad is placed on next page...
                            String adId = BaseApp.get().getGoogleAdUnitId(ressort, "inlist-rectangle-" + (a + 1));
                            if (adId != null) {
                                PdfViewPage adPage = new PdfViewPage(i, new int[]{adSlotPage}, adId);
                                result.add(++i, adPage);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    protected boolean adsSupported() {
        return false;
    }

    public MOLPdfIndexFragment getIndexFragment() {
        // Looks the fragment up by the tag string resource; it returns null when no fragment with
        // that tag is attached, which fireOnPdfLoadingFinished checks for.
        return (MOLPdfIndexFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
    }

    @Override
    public void exit() {
        super.exit();
        // Applied after the base exit so this transition replaces whatever animation the base
        // class set.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);

    }

    //annoying Drawerlayout inset padding to resolve
    private View.OnApplyWindowInsetsListener mInsetListener =
            new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    // Inset the drawer down by the status bar height
                    //Inset andere Kinder nach unten durch die statusbar hoehe

                    boolean consumed = false;
                    // Each child gets its own dispatch; the drawer receives insets rebuilt from
                    // the same four system window values, and every other child receives the
                    // original object.
                    if(view instanceof ViewGroup){
                        ViewGroup viewGroup = (ViewGroup) view;
                        for (int i = 0; i < viewGroup.getChildCount(); i++) {
                            final View child = viewGroup.getChildAt(i);
                            WindowInsets chilldInset;
                            if(child == mDrawerLayout) {
                                chilldInset = insets.replaceSystemWindowInsets(
                                        insets.getSystemWindowInsetLeft(),
                                        insets.getSystemWindowInsetTop(),
                                        insets.getSystemWindowInsetRight(),
                                        insets.getSystemWindowInsetBottom());
                            } else {
                                chilldInset = insets;
                            }

                            // The dispatch call sits before the || so every child is still
                            // dispatched after an earlier child has consumed its insets; the flag
                            // becomes true if any child consumed.
                            consumed = child.dispatchApplyWindowInsets(chilldInset).isConsumed() || consumed;
                        }
                    }

                    // If any child consumed, the parent reports the system window insets as
                    // consumed too, so they are not applied a second time further down the view
                    // tree.
                    if(consumed) {
                        // es wurde irgednwas konsumiert, also müssen wir das auch tun
                        // WindowInsets beziehen die Statusbar Höhe mit ein... standardmäßig
                        return insets.consumeSystemWindowInsets();
                    } else {
                        return insets;
                    }
                }
            };

    /**
     * Owns the overlay chrome: the thumbnail strip with its adapter, the menu, thumbs, share,
     * print and bookmark buttons, the search cloud, and the left drawer, whose open and close
     * events it also listens to.
     */
    private class IndexOverlayController extends PdfOverlayController implements View.OnLayoutChangeListener, DrawerLayout.DrawerListener {
        /**
         * Starts at -1 so the first call to updateLayoutTransition builds a transition; after that
         * the transition is rebuilt only when the container height changes.
         */
        private int overlayOffset = -1;

        private View thumbsButton;
        private View menuButton;
        private View shareButton;
        private View printButton;

        private RecyclerView thumbsRecyclerView;

        private ThumbAdapter thumbsAdapter;

        @Override
        protected View init() {
            View v = super.init();

            // Views come from the activity layout, so init must run after the content view is set;
            // every later method assumes these fields are non-null.
            thumbsRecyclerView = MOLPdfReaderActivity.this.findViewById(R.id.pdf_thumbsRecyclerView);

            thumbsAdapter = new ThumbAdapter();
            thumbsRecyclerView.setAdapter(thumbsAdapter);

            menuButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_menuButton);
            menuButton.setOnClickListener(this);

            thumbsButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_thumbsButton);
            thumbsButton.setOnClickListener(this);

            shareButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_shareButton);
            shareButton.setOnClickListener(this);

            printButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_printButton);
            printButton.setOnClickListener(this);
            // Printing stays disabled on devices where PrintUtils reports no print support.
            printButton.setEnabled(PrintUtils.isPrintingAvailable());

            if (mBookmarkBtn != null) {
                // Without a bookmark prefix no bookmark key can be formed, so the button is
                // disabled; otherwise it starts activated when the current page already has a
                // bookmark.
                if (getPdfActivity().getPdfBookmarksPreffix() == null) {
                    mBookmarkBtn.setActivated(false);
                    mBookmarkBtn.setEnabled(false);
                }else{
                    mBookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx()));
                    mBookmarkBtn.setEnabled(true);
                }
            }

            if (mDrawerLayout != null) {
                // The drawer can be swiped open only when the menu button is visible, that is,
                // when the PDF has articles; otherwise it is locked closed so a swipe cannot
                // reveal an empty index.
                if (menuButton.getVisibility() == View.VISIBLE) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                } else {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
                }
                mDrawerLayout.addDrawerListener(this);
            }

            updateLayoutTransition();

            if (mSearchCloud != null) {
                mSearchCloud.setOnClickListener(this);
            }

            thumbsRecyclerView.addOnLayoutChangeListener(this);

            // Rebinds the search controller to this layout's search cloud views, which also covers
            // a controller that was created against views of an earlier layout.
            if (MOLPdfReaderActivity.this.getTextSearch() instanceof SearchController) {
                ((SearchController) MOLPdfReaderActivity.this.getTextSearch()).bindSearchViews(getPdfActivity().findViewById(R.id.pdfSearchCloud));

            }
            return v;
        }

        public void setChromeHidden(boolean hidden) {
            // Hiding hides the buttons, closes search and the index, and hides the overlay;
            // showing only brings the buttons back and leaves panels as they are.
            if (hidden) {
                thumbsButton.setVisibility(View.INVISIBLE);
                // The menu button toggles only between VISIBLE and INVISIBLE, so a button set GONE
                // because the PDF has no articles stays GONE through every hide and show.
                if (menuButton.getVisibility() == View.VISIBLE) {
                    menuButton.setVisibility(View.INVISIBLE);
                }
                shareButton.setVisibility(View.INVISIBLE);
                printButton.setVisibility(View.INVISIBLE);

                mBookmarkBtn.setVisibility(View.INVISIBLE);
                mSearchOptBtn.setVisibility(View.INVISIBLE);

                closeSearch();
                closeIndex();

                MOLPdfReaderActivity.this.hideOverlay();
            } else {
                thumbsButton.setVisibility(View.VISIBLE);
                if (menuButton.getVisibility() == View.INVISIBLE) {
                    menuButton.setVisibility(View.VISIBLE);
                }
                shareButton.setVisibility(View.VISIBLE);
                printButton.setVisibility(View.VISIBLE);
                if (mBookmarkBtn != null) {
                    mBookmarkBtn.setVisibility(View.VISIBLE);
                }
                if (mSearchOptBtn != null) {
                    mSearchOptBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        public void openIndex() {
            DrawerLayout d = mDrawerLayout;
            if (d != null) {
                // Does nothing if the drawer is already open; opening it first hides the overlay
                // when search is open and then closes search, so only the index remains on screen.
                if (!d.isDrawerOpen(Gravity.LEFT)) {
                    d.openDrawer(Gravity.LEFT, true);
                    menuButton.setActivated(true);

                    if (isSearchOpen()) {
                        MOLPdfReaderActivity.this.hideOverlay();
                    }
                    if (isSearchOpen()) {
                        closeSearch();
                    }
                }
            }
        }

        public boolean isIndexOpen() {
            return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT);
        }

        public void closeIndex() {
            if (mDrawerLayout != null) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT, true);
                    menuButton.setActivated(false);
                }
            }
        }

        protected void updateLayoutTransition() {
            // The slide distance is the parent container's measured height: a container 240 px
            // tall gives an offset of -240, so views slide in from -240 to 0 while fading from 0
            // to 1 alpha over 300 ms, and leave the reverse way.
            ViewGroup container = (ViewGroup) thumbsRecyclerView.getParent();
            int offset = -container.getMeasuredHeight();
            if (overlayOffset != offset) {

                // A null target is allowed because LayoutTransition sets the animated view itself
                // when it runs the animator.
                Animator animIn = ObjectAnimator.ofPropertyValuesHolder(
                        (Object) null,
                        PropertyValuesHolder.ofFloat("translationY", offset, 0.0f),
                        PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f)
                );
                animIn.setDuration(300L);

                Animator animOut = ObjectAnimator.ofPropertyValuesHolder(
                        (Object) null,
                        PropertyValuesHolder.ofFloat("translationY", 0.0f, offset),
                        PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)
                );
                animOut.setDuration(300L);

                LayoutTransition transition = new LayoutTransition();
                transition.setAnimator(LayoutTransition.APPEARING, animIn);
                transition.setAnimator(LayoutTransition.DISAPPEARING, animOut);

                // The transition goes on the parent of the overlay container, so overlay children
                // appearing or disappearing there use these animators.
                ViewGroup main = (ViewGroup) MOLPdfReaderActivity.this.findViewById(R.id.pdfReaderOverlayViewContainer).getParent();
                main.setLayoutTransition(transition);

                overlayOffset = offset;
            }
        }

        public boolean isSearchOpen() {
            // Search state has no flag of its own: the search cloud's visibility is the single
            // source, so openSearch, closeSearch and isSearchOpen always agree.
            return mSearchCloud.getVisibility() == View.VISIBLE;

        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Recomputes the slide animation whenever the thumbnail strip is laid out, because a
            // new height changes the offset.
            updateLayoutTransition();
        }

        @Override
        public void onPdfPageChanged(int[] rawPageIdx) {
            try {
                // Stores the new page first so the bookmark state below and later thumbnail binds
                // use it even if refreshing the strip fails.
                mCurrRawPageIdx = rawPageIdx;

                if (isShown()) {
                    notifyDataSetChanged();
                    // Only while the overlay is visible does the strip refresh and smoothly scroll
                    // to the first raw page of the new view; any failure is swallowed so a page
                    // that cannot load does not break navigation.
                    thumbsRecyclerView.smoothScrollToPosition(mCurrRawPageIdx[0]);
                }

                if (mBookmarkBtn != null) {
                    mBookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx()));
                }
            } catch (Throwable t) {
                //Ignore, might happen if pages cannot be loaded
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The base class refreshes its own views; the thumbnail adapter has to be told
            // separately so current-page markers and bookmark icons are redrawn.
            super.notifyDataSetChanged();

            thumbsAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onShow() {
            notifyDataSetChanged();

            // Jumps without animation to the current page each time the overlay appears, unlike
            // the smooth scroll used on page changes.
            thumbsRecyclerView.scrollToPosition(mCurrRawPageIdx[0]);

            thumbsButton.setActivated(true);
        }

        @Override
        protected void onHide() {
            thumbsButton.setActivated(false);
        }

        @Override
        public void onClick(View v) {
            // Clicks are matched by view identity; each handled branch returns, and any other view
            // falls through to the base controller's onClick.
            if (v == thumbsButton) {
                // The thumbs button toggles the overlay and always closes search and the index, so
                // the thumbnail strip is never shown together with either.
                if (isShown()) {
                    MOLPdfReaderActivity.this.hideOverlay();
                } else {
                    MOLPdfReaderActivity.this.showOverlay();
                }

                if (isSearchOpen()) {
                    closeSearch();
                }

                if (isIndexOpen()) {
                    closeIndex();
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Seitenvorschau", mGApdfTrackingLabel);
                return;
            }
            if (v == mBookmarkBtn) {
                // Toggles the bookmark of the current raw pages; the confirmation dialog appears
                // only when a bookmark is added, not when one is removed.
                if (hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx())) {
                    unsetBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx());
                } else {
                    setBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx());
                    BaseApp.get().popups().newMsg(MOLPdfReaderActivity.this.getString(R.string.pdf_bookmark_added)).setNegativeBtn(MOLPdfReaderActivity.this.getString(R.string.ok), null).show(MOLPdfReaderActivity.this);
                }

                if (mBookmarkBtn != null) {
                    // Reads the bookmark state back after the toggle instead of inverting the old
                    // flag, so the button reflects what was actually stored.
                    mBookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx()));
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Speichern auf Merkliste", mGApdfTrackingLabel);
                return;
            }


            if (v == shareButton) {
                // Search, overlay and index are closed before the share popup is anchored to the
                // button.
                if (isSearchOpen()) {
                    closeSearch();
                }

                if (isShown()) {
                    MOLPdfReaderActivity.this.hideOverlay();
                }
                if (isIndexOpen()) {
                    closeIndex();
                }

                new SharePopup(getPdfActivity()).showPopup(v);

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Teilen", mGApdfTrackingLabel);
                return;
            }
            if (v == menuButton) {
                // Toggles the drawer by hand and sets the button state at once; onDrawerOpened and
                // onDrawerClosed set the same state, which keeps swipes and taps in step.
                if (mDrawerLayout != null) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT, true);
                        menuButton.setActivated(false);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.LEFT, true);
                        menuButton.setActivated(true);
                    }
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Index", mGApdfTrackingLabel);
                return;
            }
            if (v == printButton) {
                try {
                    int[] pageIndices = MOLPdfReaderActivity.this.getCurrRawPageIdx();
                    // A single raw page that is a double page, such as a centre spread, is printed
                    // at the double width; two separate pages each use the single width. A failure
                    // while preparing the print is caught and only logged.
                    int pageWidth = mSharePageImgWidth;
                    if (pageIndices.length == 1 && MOLPdfReaderActivity.this.getPdfLib().getPage(pageIndices[0]).isDoublePage()) {
                        pageWidth = mSharePageImgDoubleWidth;
                    }
                    // The task drives itself from its constructor through tile callbacks, so no
                    // reference to it is kept here.
                    new PrintTask(pageIndices, pageWidth, mSharePageImgHeight);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Print", mGApdfTrackingLabel);
                return;
            }
            // The search option button and a tap on the search cloud both toggle search, and
            // either way the overlay and index are closed afterwards.
            if (v == mSearchOptBtn || v == mSearchCloud) {
                if (isSearchOpen()) {
                    closeSearch();
                } else {
                    openSearch();
                }
                if (isShown()) {
                    MOLPdfReaderActivity.this.hideOverlay();
                }
                if (isIndexOpen()) {
                    closeIndex();
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Suchen", mGApdfTrackingLabel);
                return;
            }
            super.onClick(v);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Runs for swipes as well as taps, so the menu button stays activated and the overlay
            // is hidden however the drawer opened.
            menuButton.setActivated(true);
            MOLPdfReaderActivity.this.hideOverlay();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            menuButton.setActivated(false);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // Once the user starts dragging the drawer, search is closed just as openIndex does
            // when the drawer opens by tap.
            if (newState == DrawerLayout.STATE_DRAGGING) {
                if (isSearchOpen()) {
                    MOLPdfReaderActivity.this.hideOverlay();
                }
                if (isSearchOpen()) {
                    closeSearch();
                }
            }
        }

        private void openSearch() {
            // Does nothing if the cloud is already visible; otherwise it shows the cloud and
            // focuses the field.
            if (mSearchCloud.getVisibility() != View.VISIBLE) {
                if (mSearchOptBtn != null) {
                    mSearchOptBtn.setActivated(true);
                }

                mSearchCloud.setVisibility(View.VISIBLE);
                mSearchEdit.requestFocus();

                // The keyboard opens only when there is nothing to look at yet: with a minimum
                // phrase length of 3, the text "ab" brings it up, while a full phrase that already
                // has hits leaves the results list uncovered.
                if (mSearchEdit.getText().length() < MOLPdfReaderActivity.this.getTextSearch().getMinSearchPhraseLen() || MOLPdfReaderActivity.this.getTextSearch().getCount() == 0) {
                    mInputMethodManager.showSoftInput(mSearchEdit, 0);
                }
                PdfReaderActivity.mTextSearchController.notifyDataSetChanged();
            }
        }

        private void closeSearch() {
            // Closing hides the keyboard and cancels the running search; the phrase is kept in
            // SearchController.searchPhrase, so a new search field can show it again.
            if (mSearchCloud.getVisibility() == View.VISIBLE) {
                if (mSearchOptBtn != null) {
                    mSearchOptBtn.setActivated(false);
                }
                mSearchCloud.setVisibility(View.GONE);
                mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
                MOLPdfReaderActivity.this.getTextSearch().cancel();
            }
        }

        @Override
        public void hideClouds() {
            // Whenever the base class hides its clouds, the search panel is closed along with
            // them.
            super.hideClouds();
            closeSearch();
        }

        @Override
        protected SendPageByMailRequest createSendPageByMailRequest(File[] files, int[] currPageIdx) {
            return new SendPageByMailRequest(files, currPageIdx) {
                @Override
                protected String getSubject(int[] logicalPageNo) {
                    // The release date is formatted as day.month.year in the device's default
                    // locale and placed, with the app name, group name and formatted page numbers,
                    // into the subject string resource.
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    String formatedDate = format.format(MOLPdfReaderActivity.this.getPdfReleaseDate());
                    return MOLPdfReaderActivity.this.getString(R.string.pdf_share_page_email_subject, MOLPdfReaderActivity.this.getString(R.string.app_name), mGroupName, formatedDate,
                            IndexOverlayController.this.getFormatPageNoString(logicalPageNo));
                }
            };
        }

        @Override
        public String formatThumbPageIdxText(int[] indices) {
            // A single index of 0 or 1 gets the first-page label; [7] uses the single-page format
            // with 7, and a pair such as [2, 3] uses the double-page format with both numbers.
            if (indices.length == 1) {
                if (indices[0] <= 1) { // Titelseite
                    return MOLPdfReaderActivity.this.getString(R.string.pdf_first_page);
                }
                return String.format(mSinglePageFormatStr, indices[0]);
            } else {
                return String.format(mDoublePageFormatStr, indices[0], indices[1]);
            }
        }

        /**
         * Popup offering three share modes: full page sent as rendered images, freehand cut and
         * rectangle cut.
         */
        class SharePopup implements View.OnClickListener {
            protected View popupView;
            protected View fullPageButton;
            protected View freeHandButton;
            protected View rectButton;
            protected PopupWindow popupWindow;

            public SharePopup(Context context) {
                popupView = LayoutInflater.from(context).inflate(R.layout.pdf_share_popup, null);
                fullPageButton = popupView.findViewById(R.id.pdfShare_fullPageButton);
                fullPageButton.setOnClickListener(this);
                freeHandButton = popupView.findViewById(R.id.pdfShare_freeHandCutButton);
                freeHandButton.setOnClickListener(this);
                rectButton = popupView.findViewById(R.id.pdfShare_rectCutButton);
                rectButton.setOnClickListener(this);

                // Full-page sharing is offered only when sending pages by email is enabled for
                // this PDF.
                fullPageButton.setEnabled(MOLPdfReaderActivity.this.getPdfSendPageByEmail());
            }

            public View getPopupView() {
                return popupView;
            }

            public void showPopup(final View anchor) {
                PopupsHelper.AnchoredPopup ap = BaseApp.get().popups().windowPopup(
                        getPopupView(),
                        MOLPdfReaderActivity.this.getResources().getDimensionPixelSize(R.dimen.share_popup_width),
                        0,
                        MOLPdfReaderActivity.this.getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical),
                        MOLPdfReaderActivity.this.getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal)
                );
                popupWindow = ap.build(getPdfActivity(), anchor);

                // A tap on the popup background dismisses it; the dismiss listener also clears the
                // anchor's activated state for dismissals that come from outside this class.
                popupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissPopup();
                        anchor.setActivated(false);
                    }
                });

                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        anchor.setActivated(false);
                    }
                });
                ap.showAsDropdown(getPdfActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // The anchor stays activated for as long as the popup is shown.
                anchor.setActivated(true);
            }

            protected void dismissPopup() {
                popupWindow.dismiss();
            }

            private void sharePages() {
                // mGroupName must be non-null here because replace is called on it; spaces become
                // hyphens, so a group name of "Morning Edition" becomes "Morning-Edition" in the
                // file names.
                String shareClipName = mGroupName;
                shareClipName = shareClipName.replace(" ", "-");
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY);
                String shareClipDate = formatter.format(MOLPdfReaderActivity.this.getPdfReleaseDate());

                final int numPages = MOLPdfReaderActivity.this.getCurrRawPageIdx().length;
                // One JPEG per current raw page goes into the public Pictures directory, named
                // from a string resource that takes the cleaned group name, the release date as
                // dd-MM-yyyy, and the raw page index.
                File pictureFolderPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File[] fileNames = new File[numPages];

                for (int i = 0; i < numPages; i++) {
                    String fName = MOLPdfReaderActivity.this.getString(R.string.custom_pdf_share_document_name, shareClipName, shareClipDate, MOLPdfReaderActivity.this.getCurrRawPageIdx()[i]);
                    fileNames[i] = new File(pictureFolderPublic, fName);
                }

                // The request is created and handed to the blocking progress before any render
                // starts, so it exists to receive every render callback and every file it will
                // send.
                SendPageByMailRequest request = createSendPageByMailRequest(fileNames, getPdfActivity().getCurrLogicalPageNo());
                MOLPdfReaderActivity.this.showBlockingProgress(R.string.pdf_generating_page_to_share, request);

                for (int i = 0; i < numPages; i++) {
                    PdfRawPage rp = PdfReaderActivity.get().getPdfLib().getPage(MOLPdfReaderActivity.this.getCurrRawPageIdx()[i]);


                    // Each page is rendered at single or double width depending on its layout and
                    // saved as JPEG at quality 85; all renders report to the same request.
                    MOLPdfReaderActivity.this.getTileManager().requestRenderToFile(MOLPdfReaderActivity.this.getCurrRawPageIdx()[i],
                            rp.isSinglePage() ? mSharePageImgWidth : mSharePageImgDoubleWidth,
                            mSharePageImgHeight,
                            fileNames[i], Bitmap.CompressFormat.JPEG,
                            85,
                            request
                    );
                }
            }

            @Override
            public void onClick(View v) {
                if (v == fullPageButton) {
                    // Above API level 31 sharing runs directly without a storage permission; on
                    // older versions it runs only after the storage permission is granted.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                        // dont need Storage permissions. Can directly call sharePages()
                        sharePages();
                    } else {
                        PermissionHandler.get().execWithPermissions(PermissionHandler.STORAGE_PERMISSION)
                                .onGranted(() -> {
                                    sharePages();
                                })
                                .execute(getPdfActivity());
                    }

                    // The popup closes right away; when the permission is needed, sharing happens
                    // later inside the grant callback.
                    dismissPopup();
                } else if (v == freeHandButton) {
                    // The popup stays open and the panels stay as they are if the cut mode could
                    // not be started.
                    if (MOLPdfReaderActivity.this.initCutFreeShapeMode()) {
                        if (isShown()) {
                            MOLPdfReaderActivity.this.hideOverlay();
                        }
                        if (isIndexOpen()) {
                            closeIndex();
                        }
                        if (isSearchOpen()) {
                            closeSearch();
                        }
                        dismissPopup();
                    }
                } else if (v == rectButton) {
                    if (MOLPdfReaderActivity.this.initCutRectMode()) {
                        if (isShown()) {
                            MOLPdfReaderActivity.this.hideOverlay();
                        }
                        if (isIndexOpen()) {
                            closeIndex();
                        }
                        if (isSearchOpen()) {
                            closeSearch();
                        }
                        dismissPopup();
                    }
                }
            }
        }

        /**
         * One item per raw page in mRawPages; stable ids let RecyclerView keep rows matched to
         * pages across the full refreshes made by notifyDataSetChanged.
         */
        private class ThumbAdapter extends RecyclerView.Adapter {
            public ThumbAdapter() {
                setHasStableIds(true);
            }

            PdfRawPage getRawPage(int position) {
                return mRawPages[position];
            }

            @Override
            public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
                LayoutInflater inflater = LayoutInflater.from(getPdfActivity());
                View view = inflater.inflate(layoutId, parent, false);
                return new ThumbViewHolder(view);
            }

            public void bindThumb(ThumbViewHolder holder, int position) {
                holder.bindPage(getRawPage(position), position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindThumb((ThumbViewHolder) holder, position);
            }

            @Override
            public int getItemViewType(int position) {
                return R.layout.pdf_page_thumb_item;
            }

            @Override
            public long getItemId(int position) {
                // The raw page index serves as the stable id, so it must be unique within
                // mRawPages.
                return getRawPage(position).getIdx();
            }

            @Override
            public int getItemCount() {
                return mRawPages.length;
            }
        }

        private class ThumbViewHolder extends RecyclerView.ViewHolder implements PdfTileListener, View.OnClickListener {
            private TextView pageNumberText;
            private TextView ressortText;
            private ImageView singlePageImage;
            private ImageView doublePageImage;
            private View currentPageMarker;
            private View bookmarkIcon;
            private PdfRawPage rawPage;

            ThumbViewHolder(View itemView) {
                super(itemView);
                pageNumberText = itemView.findViewById(R.id.pdfOThumbPageNoTextView);
                ressortText = itemView.findViewById(R.id.pdfOThumbRessortTextView);
                singlePageImage = itemView.findViewById(R.id.pdfOThumbSinglePageImage);
                singlePageImage.setOnClickListener(this);
                doublePageImage = itemView.findViewById(R.id.pdfOThumbDoublePageImage);
                doublePageImage.setOnClickListener(this);
                bookmarkIcon = itemView.findViewById(R.id.pdfOThumbBookmark);
                currentPageMarker = itemView.findViewById(R.id.pdfOThumbCurrMarkLayout);
                // The section label is shown only when the menu button was visible at the moment
                // this holder was created, that is, when the PDF has articles.
                ressortText.setVisibility(menuButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }

            private String getRessortLabel(int pageIdx) {
                // Returns the section name only where a new section begins. Walking back from
                // pageIdx, pages with no section are skipped; the first earlier page with a
                // section decides it: the same name, ignoring case, gives null, a different name
                // gives this page's name. If pages 2 to 4 are sport and page 1 is politics, page 2
                // is labelled and pages 3 and 4 are not.
                if (pageIdx > 0) {
                    String thisRessort = MOLPdfReaderActivity.this.getRessortForPage(pageIdx);
                    for (int idx = pageIdx - 1; idx >= 0; idx--) {
                        String ressort = MOLPdfReaderActivity.this.getRessortForPage(idx);
                        if (ressort != null && ressort.equalsIgnoreCase(thisRessort)) {
                            return null;

                        } else if (ressort != null && !ressort.equalsIgnoreCase(thisRessort)) {
                            break;
                        }
                    }
                    return thisRessort;
                }
                return null;
            }

            void bindPage(PdfRawPage rawPage, int position) {
                this.rawPage = rawPage;

                // Every visible part is set on every bind because holders are reused; leaving out
                // a branch would keep the previous page's state.
                if (hasBookmark(rawPage)) {
                    bookmarkIcon.setVisibility(View.VISIBLE);
                } else {
                    bookmarkIcon.setVisibility(View.INVISIBLE);
                }

                if (isCurrentPage(rawPage)) {
                    currentPageMarker.setBackgroundColor(getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
                } else {
                    currentPageMarker.setBackgroundColor(getPdfActivity().getResources().getColor(R.color.transparent));
                }

                pageNumberText.setText(formatThumbPageIdxText(rawPage.getLogicalPageNumber()));

                ressortText.setText(getRessortLabel(rawPage.getIdx()));

                if (rawPage.isSinglePage()) {
                    doublePageImage.setVisibility(View.GONE);
                    singlePageImage.setVisibility(View.VISIBLE);
                    // Uses a cached thumbnail when one is ready; otherwise it clears the image so
                    // no stale picture stays on a recycled row, and onTileAvailable fills it in
                    // later.
                    PdfTileManager.Tile tile = getPdfActivity().getTileManager().requestThumbTile(position, this);
                    if (tile != null && tile.getBitmap() != null) {
                        singlePageImage.setImageBitmap(tile.getBitmap());
                    } else {
                        singlePageImage.setImageBitmap(null);
                    }
                } else {
                    doublePageImage.setVisibility(View.VISIBLE);
                    PdfTileManager.Tile tile = getPdfActivity().getTileManager().requestThumbTile(position, this);
                    if (tile != null && tile.getBitmap() != null) {
                        doublePageImage.setImageBitmap(tile.getBitmap());
                    } else {
                        doublePageImage.setImageBitmap(null);
                    }

                    // INVISIBLE rather than GONE, unlike the single-page branch.
                    singlePageImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                // Selects the page in the reader; on smartphones the overlay then closes so the
                // chosen page is not covered.
                MOLPdfReaderActivity.this.selectLogicalPageIdx(rawPage.getLogicalPageIdx(), true);

                if (BaseApp.get().isSmartphone() && isShown()) {
                    MOLPdfReaderActivity.this.hideOverlay();
                }
            }

            @Override
            public void onTileAvailable(final PdfTileManager.Tile tile, boolean exactTile) {
                // The holder may have been rebound to another page since the request, so a tile is
                // applied only if its raw page index matches the page bound now.
                if (rawPage.getIdx() == tile.getRawPageIdx() && tile.getBitmap() != null) {
                    if (rawPage.isSinglePage()) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                singlePageImage.setImageBitmap(tile.getBitmap());
                                singlePageImage.postInvalidate();
                            }
                        });
                    } else {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                doublePageImage.setImageBitmap(tile.getBitmap());
                                doublePageImage.postInvalidate();
                            }
                        });
                    }
                }
            }
        }

        /**
         * Prints the given raw pages one after another: each fit-page tile is requested in turn,
         * printed when its bitmap arrives, and the blocking progress is hidden after the last
         * page.
         */
        class PrintTask implements PdfTileListener, Runnable, DialogInterface.OnCancelListener {
            boolean cancelled = false;
            int[] pageIndices;
            int pageCursor = 0;
            int printWidth;
            int printHeight;
            Rect printRect;
            String printTitle;


            public PrintTask(final int[] pageIndices, int printWidth, int printHeight) {
                this.pageIndices = pageIndices;
                this.printWidth = printWidth;
                this.printHeight = printHeight;

                // The task is itself the cancel listener, so cancelling the progress dialog sets
                // cancelled and stops further pages.
                MOLPdfReaderActivity.this.showBlockingProgress(R.string.printGeneratingPage, this);

                printRect = new Rect(0, 0, this.printWidth, this.printHeight);
                // The job title is the PDF title followed by ": " and a one-based page number, so
                // raw pages [4, 5] print as title + "5" and title + "6".
                printTitle = MOLPdfReaderActivity.this.getPdfTitle() + ": ";

                PdfTileManager.Tile t = MOLPdfReaderActivity.this.getTileManager().requestFitPageTile(
                        this.pageIndices[pageCursor],
                        false,
                        true,
                        this.printWidth,
                        this.printHeight,
                        this
                );

                // If the tile is already cached it is handled at once; otherwise the tile manager
                // calls onTileAvailable later with the same listener.
                if (t != null && t.getBitmap() != null) {
                    onTileAvailable(t, t.isFullPage());
                }
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }

            @Override
            public void onTileAvailable(PdfTileManager.Tile tile, boolean exactTile) {
                if (!cancelled) {
                    if (tile.getBitmap() != null) {
                        PrintUtils.printBitmapContent(printTitle + (pageIndices[pageCursor] + 1), tile.getBitmap(), MOLPdfReaderActivity.this, 1);
                    }
                    // The cursor advances even when the bitmap is null, so a page that fails to
                    // render is skipped rather than blocking the pages after it.
                    pageCursor++;
                    if (pageCursor >= pageIndices.length) {
                        // After the last page, run is posted to the UI thread because the dialog
                        // must be hidden there.
                        MOLPdfReaderActivity.this.runOnUiThread(this);
                    } else {
                        PdfTileManager.Tile t = MOLPdfReaderActivity.this.getTileManager().requestFitPageTile(
                                pageIndices[pageCursor],
                                false,
                                true,
                                printWidth,
                                printHeight,
                                this
                        );

                        if (t != null && t.getBitmap() != null) {
                            onTileAvailable(t, t.isFullPage());
                        }
                    }
                }
            }

            @Override
            public void run() {
                MOLPdfReaderActivity.this.hideBlockingProgress();
            }
        }
    }

    /// SEARCH

    class SearchController extends PdfTextSearchController implements View.OnClickListener {
        protected View clearButton;
        protected TextView hitCountText;
        protected View progressBar;
        protected View hitCountContainer;

        protected String searchPhrase;

        public SearchController(PdfTextSearchProvider provider, View cloud) {
            super(provider);
            bindSearchViews(cloud);
        }

        /**
         * Called from the constructor and again from IndexOverlayController.init, so the
         * controller always points at the search cloud views of the current layout.
         */
        public void bindSearchViews(View cloud) {
            clearButton = cloud.findViewById(R.id.pdfSearchEditTextClearBtn);
            clearButton.setOnClickListener(this);
            hitCountContainer = cloud.findViewById(R.id.pdfSearchHitCount);
            hitCountText = cloud.findViewById(R.id.pdfSearchHitCountText);
            progressBar = cloud.findViewById(R.id.pdfSearchLoadingProgressBar);
        }

        @Override
        protected ItemViewHolder createItemViewHolder(View v) {
            return new SearchResultViewHolder(v);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.pdf_search_result_item;
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            // The clear button is shown only while the field holds text.
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (v == clearButton) {
                resetSearch();
            }
        }

        @Override
        public synchronized void setResultsListView(ListView resultsList) {
            super.setResultsListView(resultsList);

            // A new list view that receives earlier results shows them and their count at once.
            if (mCount > 0) {
                mResultsList.setVisibility(View.VISIBLE);
                hitCountContainer.setVisibility(View.VISIBLE);
                hitCountText.setText(Html.fromHtml(MOLPdfReaderActivity.this.getString(R.string.pdf_text_search_format, "" + mCount)), TextView.BufferType.SPANNABLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public synchronized void setSearchEdit(EditText searchEdit) {
            super.setSearchEdit(searchEdit);

            if (searchPhrase != null) {
                searchEdit.setText(searchPhrase);
            }
        }

        @Override
        public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, final List<PdfTextSearchResult> results) {
            super.pdfTextSearchOnSearchCompleted(task, results);
            // The phrase is kept so setSearchEdit can restore it into a new search field; the
            // count is read before posting so the UI shows the total as it was when this callback
            // ran.
            searchPhrase = task.getSearchPhrase();
            final int count = results.size();
            MOLPdfReaderActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResultsList.setVisibility(View.VISIBLE);
                    hitCountContainer.setVisibility(View.VISIBLE);
                    hitCountText.setText(Html.fromHtml(MOLPdfReaderActivity.this.getString(R.string.pdf_text_search_format, "" + count)), TextView.BufferType.SPANNABLE);
                    // The spinner is hidden only on completion; partial results in
                    // pdfTextSearchOnNewResults keep it visible.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, final List<PdfTextSearchResult> diff,
                                                           final List<PdfTextSearchResult> results) {
            super.pdfTextSearchOnNewResults(task, diff, results);
            searchPhrase = task.getSearchPhrase();
            final int count = results.size();
            MOLPdfReaderActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResultsList.setVisibility(View.VISIBLE);
                    hitCountContainer.setVisibility(View.VISIBLE);
                    hitCountText.setText(Html.fromHtml(MOLPdfReaderActivity.this.getString(R.string.pdf_text_search_format, "" + count)), TextView.BufferType.SPANNABLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

        }

        private void resetSearch() {
            try {
                // Clears results, phrase and current task and marks the scan complete, so no page
                // is shown as still being scanned; any error while resetting is swallowed.
                mCurrentResults.clear();
                mCurrentTask = null;
                searchPhrase = null;
                mScanComplete = true;
                mCurrentScanTargetLogicalPageNo = null;
                if (mSearchEdit != null) {
                    mSearchEdit.setText(null);
                }
                if (mResultsList != null) {
                    (new Handler(Looper.getMainLooper())).post(mNotifyDataSetChanged);
                    mResultsList.postInvalidateDelayed(500L);
                    mResultsList.setVisibility(View.GONE);
                }
                // hitCountText stands in for all three count views, since bindSearchViews assigns
                // them together.
                if (hitCountText != null) {
                    hitCountContainer.setVisibility(View.GONE);
                    hitCountText.setText(null);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
            }
        }

        class SearchResultViewHolder extends ItemViewHolder {
            private View resultView;

            public SearchResultViewHolder(View itemView) {
                super(itemView);
                resultView = itemView;
            }

            @Override
            public void setup(PdfTextSearchResult result) {
                resultView.setVisibility(View.VISIBLE);
                mResult = result;

                String plainText = result.getResultText();

                if (plainText != null) {
                    // Result text may contain HTML markup; it is converted to plain text before
                    // display, and null is passed through unchanged.
                    plainText = Html.fromHtml(plainText).toString();
                }

                mText.setText(plainText);
            }

            @Override
            public void setupAsScanCompletedIndicator(int rawPageIdx) {
                // The end-of-scan marker row is hidden instead of being shown as an entry.
                resultView.setVisibility(View.GONE);
            }

            @Override
            public void setupAsScannedPageIndicator(int[] logicalPageIdx) {
                // A page still being scanned appears as a visible row with the scanning text.
                resultView.setVisibility(View.VISIBLE);
                mText.setText(R.string.pdf_text_search_item_scanning);
            }
        }
    }
}
