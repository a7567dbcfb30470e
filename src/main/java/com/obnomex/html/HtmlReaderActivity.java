/*
 * A base activity that shows one issue's HTML pages in a ViewPager. onCreate reads the intent
 * extras and looks the document up in the app state or the archive, finishing the activity if none
 * is found. It then builds the pager, asks the subclass for an HtmlInterface and loads that
 * interface on a background task; when loading succeeds, the interface's main adapter is attached
 * at page 0. Nested adapters are pushed onto a history stack that the back key unwinds.
 * Page-by-page download uses a receiver registered in onStart and removed in onStop, and
 * jumpToDocument repeats this whole setup for another document.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.P4PPdfReaderBaseActivityBase;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;
import java.util.Stack;

/**
 * Klasa bazowa dla prezentacji artykułow w formacie HTML
 */
public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.OnPageChangeListener, PdfPPDService.PPDListener {
    public static final boolean DBG = false;
    public static final String DBG_TAG = "HtmlReaderActivity";
    public static final String EXTRA_HTML_GROUP_ID = "HTML_GROUP_ID";
    public static final String EXTRA_HTML_ISSUE_ID = "HTML_ISSUE_ID";
    public static final String EXTRA_HTML_INDEX_FILE_PATH = "HTML_INDEX_FILE_PATH";
    public static final String EXTRA_HTML_RELEASE_DATE = "HTML_RELEASE_DATE";
    public static final String EXTRA_HTML_PREVIEW_MAX_PAGES = "HTML_PREVIEW_MAX_PAGES";
    public static final String EXTRA_HTML_START_PAGE_IDX = "HTML_START_PAGE_IDX";
    /**
     * -1 marks "not in preview mode"; isHtmlPreviewMode treats every value >= 0 as preview, so
     * PREVIEW_MODE_ALL_PAGES (0) still counts as preview mode.
     */
    public static final int NOT_IN_PREVIEW_MODE = -1;
    public static final int PREVIEW_MODE_ALL_PAGES = 0;
    public static final String EXTRA_HTML_TITLE = "HTML_TITLE";
    /**
     * identyfikator grupy
     */
    protected int mGroupId;
    /**
     * obiekt numeru pdf
     */
    protected PdfDocument mDoc;
    /**
     * grupa publikacji
     */
    protected PdfGroup mGroup;
    /**
     * data wydania numeru
     */
    protected Date mIssueReleaseDate;
    /**
     * data wydania numeru w milisekundach
     */
    protected long mIssueReleaseDateMillis;
    /**
     * identyfikator numeru
     */
    protected int mIssueId;
    /**
     * katalog glowny ze stroma html
     */
    protected String mHtmlRootDirPath;
    /**
     * plik katalogu glownego ze stroma html
     */
    protected File mHtmlRootDirFile;
    /**
     * msg broadcast receiver dla obsługi ściągania grupy plików PDF
     */
    protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
    /**
     * szablon adresu strony do ściągnięcia (PPD - page pdf download)
     */
    protected String mPPDZipUrlTemplate = null;
    /**
     * szablon adresu strony do ściągnięcia z Akamai (PPD - page pdf download)
     */
    protected String mPPDAkamaiZipUrlTemplate = null;
    /**
     * flaga określająca czy mają być użyte bezpieczne url'e download
     */
    protected boolean mSecureDownload = false;
    /**
     * adapter - zawierający strony składające się na temat
     */
    protected HtmlPagerAdapter mAdapter;
    /**
     * podstawowy view pager
     */
    protected ViewPager mPager;
    /**
     * Set in onCreate; hideKeyboard and showKeyboard rely on it, so they must not be called before
     * onCreate runs.
     */
    private InputMethodManager mInputMethodManager;
    /**
     * interfejs html
     */
    protected HtmlInterface mHtmlInterface;
    /**
     * max liczba stron w trybie preview
     */
    private int mHtmlMaxPreviewPages = NOT_IN_PREVIEW_MODE;// -1 - brak trybu preview
    /**
     * dialog trybu preview
     */
    private AlertDialog mPreviewModeDialog = null;
    /**
     * historia najgłebszych pagerów
     */
    protected Stack<PagerStateHistory> mPagerHistory = new Stack<PagerStateHistory>();

    /**
     * Makes trackOpeningIssue report only once per document; jumpToDocument clears it for the new
     * document.
     */
    protected boolean mOpeningIssueTracked = false;
    // obiekt cloud bookmarks (opcjonalny)
    protected CloudBookmark mCloudBookmark;

    public static final String EXTRA_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";
    /**
     * Read in onCreate only when C.USES_CLOUD_BOOKMARKS is on; otherwise mCloudBookmark stays
     * null.
     */
    public static final String EXTRA_CLOUD_BOOKMARK_JSON = "HTML_CLOUD_BOOKMARK_JSON";
    protected String mHtmlTitle;

    /**
     * operacje i wyglad na poczatku onCreate
     */
    protected ViewPager setupLayoutOnCreate() {
        // jumpToDocument calls this again, which sets the content view anew and returns a fresh
        // pager; a null return makes both callers finish the activity.
        setContentView(R.layout.html_reader_activity);
        return findViewById(R.id.htmlViewPager);
    }

    /**
     * inicjalizacja interfejsu html
     */
    protected abstract HtmlInterface initHtmlInterface(PdfGroup group, PdfDocument doc, String viewRoot);

    //zwalniamy
    @Override
    public void finish() {
        // Nulling the field matters beyond releasing it: LoadHtmlIssueTask compares its captured
        // interface with mHtmlInterface, so a load that completes after finish no longer matches
        // and is dropped.
        if (mHtmlInterface != null) {
            mHtmlInterface.release();
            mHtmlInterface = null;
        }
        super.finish();
    }

    /**
     * Calling onPageSelected(0) directly asks for the pages after the first one. Errors are
     * swallowed, and the subclass hook and tracking still run when result is false.
     */
    protected void fireHtmlLoadingDone(boolean result) {
        if (result) {
            try {
                setPagerAdapter(mHtmlInterface.getMainAdapter(), 0);
                onPageSelected(0);
            } catch (Throwable ignore) {
            }
        }
        try {
            onHtmlLoadingDone(result);
            trackOpeningIssue();
        } catch (Throwable ignore) {
        }
    }

    /**
     * wydarzenie dla klasy pochodnej wywolane po zakonczeniu asynchronicznego ladowania strony html
     */
    protected void onHtmlLoadingDone(boolean result) {

    }

    /**
     * Click handler that sends the overlay's back button through the same chain as the back key.
     */
    public void layoutOverlayBack(View v) {
        onBackPressed();
    }

    public void layoutCloseReader(View v) {
        finish();
    }

    public HtmlPagerAdapter getCurrentHtmlPagerAdapter() {
        // Returns null when the pager has no adapter; an attached adapter of any other type makes
        // the cast throw.
        return ((HtmlPagerAdapter) mPager.getAdapter());
    }

    public int getGroupId() {
        return mGroupId;
    }

    public int getHtmlMaxPreviewPages() {
        return mHtmlMaxPreviewPages;
    }

    public String getHtmlTitle() {
        return mHtmlTitle;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public Date getIssueReleaseDate() {
        return mIssueReleaseDate;
    }

    /**
     * dialog trybu preview
     * na ekranie wyswietlane sa opcje
     */
    public AlertDialog getPreviewModeDialog() {
        // The dialog is built once and cached, so every call returns the same instance. Both
        // buttons go to overridable hooks. Touches outside the dialog don't cancel it, but the
        // dialog itself stays cancelable.
        if (mPreviewModeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.htmlPreviewModePopupTitle);
            builder.setMessage(R.string.htmlPreviewModePopupMsg);

            builder.setNegativeButton(R.string.htmlPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPreviewDialogNoThanksOptionSelected();
                }
            });
            builder.setPositiveButton(R.string.htmlPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPreviewDialogBuyOptionSelected();
                }
            });

            mPreviewModeDialog = builder.create();
            mPreviewModeDialog.setCanceledOnTouchOutside(false);
        }

        return mPreviewModeDialog;
    }

    public void hideKeyboard(View input) {
        mInputMethodManager.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
    }

    public boolean isHtmlPreviewMode() {
        // Examples: -1 gives false, 0 gives true, 5 gives true.
        return mHtmlMaxPreviewPages >= 0;
    }

    public boolean isPPDMode() {
        // Either template alone turns the mode on; mSecureDownload only changes how the download
        // is done.
        return (mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null);
    }

    /**
     * obsluga entry point
     */
    public boolean jumpToDocument(int groupId, int issueId, String htmlRootDirPath, String ppdZipUrlTemplate, String htmlTitle) {
        // Passes null for the second template, so only ppdZipUrlTemplate can enable page-by-page
        // download; the secure flag comes from App.
        return jumpToDocument(groupId, issueId, htmlRootDirPath, null, ppdZipUrlTemplate, App.get().isSecureDownload(), htmlTitle);
    }

    /**
     * pozwala klasie pochodnej obsluzyc przycisk wstecz
     */
    public boolean overlayHandleBackPressed() {
        // Returning false hands the back key on to the pager history.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Order matters: the subclass overlay gets first claim, then one level of pager history is
        // popped, and only an empty history closes the activity.
        if (overlayHandleBackPressed()) {
            // obsluzone przez klase pochodna
        } else if (popPagerAdapter()) {
            // wrocilo sie do poprzedniego kawalka artykulu
        } else {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inicjalizacja managerow
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //extry
        mHtmlTitle = getIntent().getStringExtra(EXTRA_HTML_TITLE);
        // After this, getHtmlTitle never returns null.
        if (mHtmlTitle == null) {
            mHtmlTitle = "";
        }
        // Missing extras leave -1 for the group id, release date and issue id.
        mGroupId = getIntent().getIntExtra(EXTRA_HTML_GROUP_ID, -1);
        mIssueReleaseDateMillis = getIntent().getLongExtra(EXTRA_HTML_RELEASE_DATE, -1);
        mIssueId = getIntent().getIntExtra(EXTRA_HTML_ISSUE_ID, -1);
        mHtmlRootDirPath = getIntent().getStringExtra(EXTRA_HTML_INDEX_FILE_PATH);
        // The index path extra is required: a null path makes the File constructor throw
        // NullPointerException.
        mHtmlRootDirFile = new File(mHtmlRootDirPath);

        // These literal keys are the same ones jumpToDocument writes, so the two places must stay
        // in step.
        mPPDZipUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
        mPPDAkamaiZipUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        mSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);

        // A missing date gives -1 ms, a Date just before the epoch; it is used only as a fallback
        // when looking the document up by date.
        mIssueReleaseDate = new Date(mIssueReleaseDateMillis);

        // Passing the field as the default keeps -1 (not in preview) when the extra is absent.
        mHtmlMaxPreviewPages = getIntent().getIntExtra(EXTRA_HTML_PREVIEW_MAX_PAGES, mHtmlMaxPreviewPages);

        // dodatkowe, Cloud Bookmarks
        if(C.USES_CLOUD_BOOKMARKS) {
            String cloudBookmarkJson = getIntent().getStringExtra(EXTRA_CLOUD_BOOKMARK_JSON);
            mCloudBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(cloudBookmarkJson);
        }

        // ladowanie ogolnych elementow
        if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            // Lookup order: group by id, then document by id in that group, then by release date
            // in that group, then the archive by issue id. The archive is tried even when no group
            // is found.
            mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);

            if (mGroup != null) {
                mDoc = mGroup.getDocumentById(mIssueId);

                if (mDoc == null) {
                    mDoc = mGroup.getDocumentByDate(mIssueReleaseDate);
                }
            }

            if (mDoc == null) {
                if (App.get().archive() != null) {
                    mDoc = App.get().archive().getDocument(mIssueId);
                }
            }
        }
        // Without a document the rest of setup is skipped, so mPager and mHtmlInterface stay null.
        if (mDoc == null) {
            finish();
            return;
        }

        // inicjalizacja layoutu
        mPager = setupLayoutOnCreate();
        if (mPager == null) {
            finish();
            return;
        }

        // jakieś ustawienia view
        mPager.setSaveEnabled(false);

        // strony, itp
        mPager.addOnPageChangeListener(this);

        // INTERNAL ASYNC - wykonanie
        if (mHtmlInterface == null) {
            // The task captures this interface when it is constructed, so the interface must be
            // assigned before the task is created.
            mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
            new LoadHtmlIssueTask().execute((Void) null);
        }
    }

    @Override
    protected void onDestroy() {
        // Only adapters saved in the history are cleared here. Errors are ignored per adapter, so
        // one failure doesn't stop the others.
        super.onDestroy();

        // czyszczenie cache adapterow z historii
        if (mPagerHistory != null) {
            for (int i = 0; i < mPagerHistory.size(); i++) {
                try {
                    mPagerHistory.get(i).adapter.destroyCache();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Uses the adapter's own current page index rather than position. Example: currPageIdx 4
        // requests pages 5 and 6, the two pages after the current one.
        HtmlPagerAdapter htmlPagerAdp = getCurrentHtmlPagerAdapter();
        if (htmlPagerAdp != null) {
            // page by page download, jesli potrzeba
            int currPageIdx = htmlPagerAdp.getCurrPageIdx();
            PdfPPDService.requestDownloadCurrentPages(
                    this,
                    mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload,
                    new int[]{currPageIdx + 1, currPageIdx + 2});
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // popup rating manager
        if (P4PPopupRatingManager.get() != null) {
            // The rating manager is notified on pause and on resume only when it exists.
            P4PPopupRatingManager.get().onApplicationPause(this);
        }
    }

    /**
     * zakup html w trybie preview
     */
    protected void onPreviewDialogBuyOptionSelected() {
        // Buying defaults to going back, which pops one history level or closes the reader.
        onBackPressed();
    }

    /**
     * No thanks na konczcej czesci preview mode
     */
    protected void onPreviewDialogNoThanksOptionSelected() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // popup rating manager
        if (P4PPopupRatingManager.get() != null) {
            P4PPopupRatingManager.get().onApplicationResume(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with componentStop in onStop.
        GlobalAppMonitor.componentStart(this);

        // page by page download
        if (isPPDMode()) {
            // The receiver is registered before the download request, so results of that request
            // find a receiver in place.
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, mHtmlRootDirFile, this);

            // najpierw: get zip
            PdfPPDService.requestVerifyAndDownloadPagePdfs(
                    this,
                    mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlobalAppMonitor.componentStop(this);

        // wylaczane przy page by page download...
        if (mPPDBroadcastReceiver != null) {
            // Nulled so that onStart can register a fresh receiver and jumpToDocument doesn't
            // unregister the same one again.
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver = null;
        }
    }

    public boolean popPagerAdapter() {
        // -1 always fails the range check below, so the page saved in the history entry is
        // restored.
        return popPagerAdapter(NOT_IN_PREVIEW_MODE);
    }


    /**
     * A pagerIdx in [0, pageCount) overrides the saved page. Example: with 10 pages, pagerIdx 3
     * opens page 3, while 12 or -1 falls back to h.pageIndex. Returns false on an empty history,
     * which lets onBackPressed finish.
     */
    public boolean popPagerAdapter(int pagerIdx) {
        if (mPagerHistory != null && !mPagerHistory.isEmpty()) {
            HtmlPagerAdapter previousAdp = null;
            if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
                previousAdp = (HtmlPagerAdapter) mPager.getAdapter();
            }
            // The current adapter is detached before the previous one is attached to the same
            // pager.
            previousAdp.dettach(mPager);

            // pop removes the entry, so the restored adapter is no longer in the history that
            // onDestroy clears.
            PagerStateHistory h = mPagerHistory.pop();
            int idx = pagerIdx;
            if (idx < 0 || idx >= h.adapter.getPageCount()) {
                idx = h.pageIndex;
            }

            h.adapter.attach(mPager, idx);

            // czyscimy
            previousAdp.destroyCache();

            // The discarded adapter's cache is destroyed only after the previous adapter is
            // attached.
            return true;
        }

        return false;
    }

    /**
     * trzymamy page index najglebszej konotacji
     */
    public void pushPagerAdapter(HtmlPagerAdapter adapter, int pageIdx) {
        // The current adapter and item are captured before detaching. An entry is pushed only when
        // the pager already has an adapter, so attaching the first adapter records nothing.
        PagerStateHistory h = new PagerStateHistory(mPager);

        if (mPager != null && mPager.getAdapter() != null) {
            if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
                ((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
            }

            mPagerHistory.push(h);
        }

        // The new adapter is attached even when nothing was pushed.
        adapter.attach(mPager, pageIdx);
    }

    @Override
    public void ppdPagePdfReady(int startPage, int endPage, boolean[] pages) {
        try {
            // Only the adapter on screen receives page-ready events; adapters waiting in the
            // history don't. Exceptions are printed, not rethrown.
            PdfPPDService.PPDListener currHtmlAdp = getCurrentHtmlPagerAdapter();
            if (currHtmlAdp != null) {
                currHtmlAdp.ppdPagePdfReady(startPage, endPage, pages);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the adapter without adding a history entry and without destroying the old adapter's
     * cache. fireHtmlLoadingDone uses it, so the main adapter becomes the root level.
     */
    public void setPagerAdapter(HtmlPagerAdapter adapter, int pageIdx) {
        if (mPager.getAdapter() != null) {
            if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
                ((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
            }
        }

        adapter.attach(mPager, pageIdx);
    }

    public void showKeyboard(View input) {
        mInputMethodManager.showSoftInput(input, 0);
    }

    /**
     * A null title or message is left out; a null button text falls back to the platform's OK
     * label. The dialog is shown before it is returned.
     */
    public AlertDialog showMsgOkDialog(String title, String msg, String buttonText, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null) {
            builder.setTitle(title);
        }

        if (msg != null) {
            builder.setMessage(msg);
        }

        if (buttonText == null) {
            builder.setPositiveButton(android.R.string.ok, onClickListener);
        } else {
            builder.setPositiveButton(buttonText, onClickListener);
        }

        AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }

    /**
     * 0 means "not set" here because 0 is never a valid resource id.
     */
    public AlertDialog showMsgOkDialog(int title, int msg, int buttonText, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != 0) {
            builder.setTitle(title);
        }

        if (msg != 0) {
            builder.setMessage(msg);
        }

        if (buttonText == 0) {
            builder.setPositiveButton(android.R.string.ok, onClickListener);
        } else {
            builder.setPositiveButton(buttonText, onClickListener);
        }

        AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }

    /**
     * pokazuje dialog na czas X
     */
    public AlertDialog showToastDialog(int title, int msg, final int toastDurationMs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != 0) {
            builder.setTitle(title);
        }

        if (msg != 0) {
            builder.setMessage(msg);
        }

        final AlertDialog dlg = builder.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(toastDurationMs);
                        } catch (Throwable ignore) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dlg.dismiss();
                            }
                        });
                    }
                }.start();
            }
        });
        dlg.show();
        return dlg;
    }

    /**
     * The flag is set only after the call returns normally, so a throwing call is retried on the
     * next fireHtmlLoadingDone.
     */
    protected void trackOpeningIssue() {
        if (!mOpeningIssueTracked) {
            try {
                App.get().p4pTracking().trackIssueOpened(getIssueId(), getGroupId(), 0, "html");
                mOpeningIssueTracked = true;
            } catch (Throwable ignore) {
            }
        }
    }


    /**
     * Snapshot of a pager level: the adapter and the item it showed when it was pushed.
     */
    protected class PagerStateHistory {
        HtmlPagerAdapter adapter;
        int pageIndex;

        public PagerStateHistory(ViewPager pager) {
            adapter = (HtmlPagerAdapter) pager.getAdapter();
            pageIndex = pager.getCurrentItem();
        }
    }

    /*
     *
     * ASYNC
     *
     */

    class LoadHtmlIssueTask extends AsyncTask<Void, Void, Boolean> {
        // the interface of the document this task loads (a jump to another document gives the next task its own)
        private final HtmlInterface mTaskHtmlInterface = mHtmlInterface;

        /**
         * Runs on a worker thread; any exception from loading becomes FALSE in loadHtmlIssue.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return loadHtmlIssue(params);
        }

        //executed on UI thread
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so fireHtmlLoadingDone can touch the pager.
            handleLoadingResult(result);
        }

        protected Boolean loadHtmlIssue(Void... params) {
            try {
                return mTaskHtmlInterface.performLoadingHtmlIssue();
            } catch (Throwable t) {
                t.printStackTrace();
                return Boolean.FALSE;
            }
        }

        /**
         * Identity check that drops stale results. Example: document A's load is in flight,
         * jumpToDocument replaces mHtmlInterface with B's, and when A finishes the references
         * differ, so A's adapter is never attached.
         */
        protected void handleLoadingResult(Boolean result) {
            if (mTaskHtmlInterface == mHtmlInterface) {
                fireHtmlLoadingDone(result);
            }
        }

    }

    /*
     * DIFFERENT ENTRY - MORE PARAMETERS
     *
     */

    public boolean jumpToDocument(int groupId, int issueId, String htmlRootDirPath, String akamaiZipUrl, String zipUrl, boolean isSecureDownload, String htmlTitle) {
        // Each value is also written back into the intent under the keys onCreate reads, so the
        // intent always describes the current document.
        mHtmlTitle = htmlTitle;
        if (mHtmlTitle == null) {
            mHtmlTitle = "";
        }
        getIntent().putExtra(EXTRA_HTML_TITLE, mHtmlTitle);

        // entry data
        mGroupId = groupId;
        getIntent().putExtra(EXTRA_HTML_GROUP_ID, mGroupId);
        mIssueId = issueId;
        getIntent().putExtra(EXTRA_HTML_ISSUE_ID, mIssueId);

        // standardowe poczatki
        if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            // Unlike onCreate, there is no lookup by release date, and a missing group returns
            // false even when the archive has the document.
            mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);

            if (mGroup != null) {
                mDoc = mGroup.getDocumentById(mIssueId);
            }

            if (mDoc == null) {
                if (App.get().archive() != null) {
                    mDoc = App.get().archive().getDocument(mIssueId);
                }
            }
        }

        if (mDoc == null || mGroup == null) {
            return false;
        }

        // ustawiamy
        mIssueReleaseDate = mDoc.getReleaseDateFull();
        // The release date comes from the found document, not from the caller.
        mIssueReleaseDateMillis = mIssueReleaseDate.getTime();
        getIntent().putExtra(EXTRA_HTML_RELEASE_DATE, mIssueReleaseDateMillis);

        mHtmlRootDirPath = htmlRootDirPath;
        getIntent().putExtra(EXTRA_HTML_INDEX_FILE_PATH, mHtmlRootDirPath);
        mHtmlRootDirFile = new File(mHtmlRootDirPath);

        mSecureDownload = isSecureDownload;
        mPPDZipUrlTemplate = zipUrl;
        mPPDAkamaiZipUrlTemplate = akamaiZipUrl;
        getIntent().putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
        getIntent().putExtra("ppdSecureDownload", mSecureDownload);
        // The second template is removed when null so the intent holds nothing from the previous
        // document; the first key is written even when null.
        if (mPPDAkamaiZipUrlTemplate != null) {
            getIntent().putExtra("ppdAkamaiUrlTemplate", mPPDAkamaiZipUrlTemplate);
        } else {
            getIntent().removeExtra("ppdAkamaiUrlTemplate");
        }

        // page by page download of the new document while the activity is started (as in onStart)
        if (mPPDBroadcastReceiver != null) {
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver = null;
        }
        // Registers only while started; otherwise onStart will register with the fields set above.
        if (isPPDMode() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, mHtmlRootDirFile, this);
            PdfPPDService.requestVerifyAndDownloadPagePdfs(
                    this,
                    mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, true);
        }

        // inicjalizacja layoutu
        mPager = setupLayoutOnCreate();
        if (mPager == null) {
            finish();
            return false;
        }

        // jakieś ustawienia view
        mPager.setSaveEnabled(false);

        // strony, itp
        mPager.addOnPageChangeListener(this);

        // INTERNAL ASYNC - wykonanie
        while (!mPagerHistory.isEmpty()) {
            mPagerHistory.pop().adapter.destroyCache();
        }
        // Reset so that opening the new document is tracked.
        mOpeningIssueTracked = false;
        if (mHtmlInterface != null) {
            // The old interface is released before it is replaced, and its pending task's result
            // will then fail the identity check.
            mHtmlInterface.release();
        }

        mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
        // true means loading has started, not that it has finished; the result arrives through
        // onHtmlLoadingDone.
        new LoadHtmlIssueTask().execute((Void) null);
        return true;
    }

    public boolean jumpToDocument(PdfDocument pdfDoc) {
        // dotychczasowa zawartosc
        int issueId = pdfDoc.getId();
        int groupId = pdfDoc.getGroupId();
        // The HTML root is the document's zip directory from App.
        String htmlRootDirPath = App.get().getZipDirForDoc(pdfDoc).getDir().getAbsolutePath();
        String akamaiZipUrl = null;
        String zipUrl = null;

        // Templates are set only when the feature constant, the document flag and the group
        // property are all true; otherwise both stay null and page-by-page mode is off.
        if (C.USES_PAGE_BY_PAGE_PDF && pdfDoc.getFlagPageByPage()
                && pdfDoc.getGroup().getProperties().getFlagPageByPageDownload()) {
            zipUrl = pdfDoc.getPdfZipPPDUrlTemplate();
            akamaiZipUrl = pdfDoc.getPdfAkamaiZipPPDUrlTemplate();
        }

        String htmlTitle = pdfDoc.getName();

        return jumpToDocument(groupId, issueId, htmlRootDirPath, akamaiZipUrl, zipUrl, App.get().isSecureDownload(), htmlTitle);
    }

}
