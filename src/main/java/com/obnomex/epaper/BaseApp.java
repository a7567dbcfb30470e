/*
 * Application base class that wires the PDF reader, cloud bookmarks, tracking helpers and region
 * handling into the inherited app lifecycle, and leaves brand-specific values to abstract methods
 * and overridable feature flags. onCreate and setupConfig create the shared objects, and later
 * hooks such as onAboModelLoaded, restoreAbosFromList and setupRegionals add the region model and
 * the optional all-in-one subscription to the subscription model as temporary document access. A
 * second strand handles deferred opening: the setupAutoOpen methods record a pending document,
 * article or cloud bookmark keyed by the name of its zip directory, and onZipDownloadCompleted
 * opens it once the matching download finishes. TMGS callbacks run only when hasXmlFeatures is
 * true, the same condition under which their callback object is created.
 */
package com.obnomex.epaper;

import android.content.res.Configuration;
import android.webkit.WebView;

import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.AllInOneExternalAbo;
import com.obnomex.epaper.model.BaseAutoDeleteTask;
import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.epaper.model.IVW;
import com.obnomex.epaper.model.P4PAnalyticsTrackingManager;
import com.obnomex.epaper.reader.MOLArticleActivity;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.autodownload.policy.DownloadPolicy;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tmgs.TMGSAppCallback;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbsManager;

import de.weekli.weekliwebwidgets.services.WISWeekliService;

import java.io.File;
import java.util.List;

public abstract class BaseApp extends App implements WISWeekliService.ApplicationContext
{
    private static final boolean DBG = false;
    private static final String TAG = BaseApp.class.getSimpleName();

    private GA mGA;
    private IVW mIVW;
    private P4PAnalyticsTrackingManager mP4PTracking;
    private PopupsHelper mPopupsHelper;
    private BaseRegionModel mRegionModel;
    private TMGSAppCallback mAppCallback;
    /** the auto-download is available if the app supports it, and comes through its push channel */
    private final DownloadPolicy mAutoDownloadPolicy = new DownloadPolicy()
    {
        @Override public String getAutoDownloadPushChannelId()
        {
            return getPushAutoDownloadChannel();
        }

        @Override public boolean isAutoDownloadAvailable()
        {
            return supportsAutoDownload();
        }
    };

    /**
     * Stays null unless supportsAllInOneAbo returns true when onCreate runs; every use checks for
     * null.
     */
    protected AllInOneExternalAbo mAllInOneAbo = null;

    /**
     * Pending auto-open state. A plain document uses mAutoOpenDoc and mAutoOpenDocName; a cloud
     * bookmark adds mAutoOpenCloudBookmark to those two; an article uses mAutoOpenDoc,
     * mAutoOpenArticleDocName and mAutoOpenArticleId with mAutoOpenDocName left null. The names
     * are zip directory names matched against finished downloads.
     */
    private String mAutoOpenDocName = null;
    private PdfDocument mAutoOpenDoc = null;
    private String mAutoOpenArticleDocName = null;
    private String mAutoOpenArticleId = null;
    private CloudBookmark mAutoOpenCloudBookmark = null;

    public static BaseApp get()
    {
        return (BaseApp) App.get();
    }

    @Override protected void afterInitSettings()
    {
        super.afterInitSettings();

        // Limits the supported languages to German only when settings were actually created.
        if (Settings.get() != null)
            Settings.get().setSupportedLanguages(new String[]{"de"});
    }

    @Override public synchronized void appIdGetOldIdFromUserOrUnregister(String oldId)
    {
        new AppIdOldIdVerifiedTask(getState()).execute((Void) null);
    }

    /**
     * The ok flag is not consulted; state moves from pending unregister to loaded and app init
     * fires again only if the status is still STATUS_UNREGISTER_PENDING, so a repeated call does
     * nothing.
     */
    @Override public void appIdUnregisterCompleted(boolean ok)
    {
        P4PActivity activity = getCurrActivity();
        if (activity == null || activity.isFinishing())
            return;

        activity.hideBlockingProgressDialog();

        if (getState().getStatusCode() == AppIdOldIdVerifiedTask.STATUS_UNREGISTER_PENDING)
        {
            getState().setStatusCode(AppState.STATUS_LOADED);
            fireAppInit();
        }
    }

    /**
     * True while any auto-open target, in any of its three modes, is still waiting for its
     * download.
     */
    public boolean autoOpenActive()
    {
        return (mAutoOpenDocName != null || mAutoOpenDoc != null || mAutoOpenArticleDocName != null ||
                mAutoOpenArticleId != null || mAutoOpenCloudBookmark != null);
    }

    protected BaseAutoDeleteTask createAutoDeleteTask()
    {
        return new BaseAutoDeleteTask();
    }

    protected TMGSAppCallback createTMGSAppCallback()
    {
        return new BaseTMGSAppCallback();
    }

    /**
     * Clears the document fields too because bookmark mode stores its document there; the article
     * fields are left alone.
     */
    public void disableAutoCloudBookmark()
    {
        mAutoOpenDocName = null;
        mAutoOpenDoc = null;
        mAutoOpenCloudBookmark = null;
    }

    /**
     * Clears the document fields as well, since article mode reuses mAutoOpenDoc.
     */
    public void disableAutoOpenArticle()
    {
        mAutoOpenDocName = null;
        mAutoOpenDoc = null;
        mAutoOpenArticleDocName = null;
        mAutoOpenArticleId = null;
    }

    public void disableAutoOpenDoc()
    {
        mAutoOpenDoc = null;
        mAutoOpenDocName = null;
    }

    @Override public void fireDocAccessUpdated()
    {
        super.fireDocAccessUpdated();

        // Each change of document access is also broadcast as a login state change.
        EV.post("evLoginStateChanged", null);
    }

    public String getAdTagsFilename()
    {
        return "ad_tags.json";
    }

    public TMGSAppCallback getAppCallback()
    {
        return mAppCallback;
    }

    @Override protected String getAppMainProcessName()
    {
        return BuildConfig.APPLICATION_ID;
    }

    @Override public DownloadPolicy getDownloadPolicy()
    {
        return mAutoDownloadPolicy;
    }

    public GA getGA()
    {
        return mGA;
    }

    public IVW getIVW()
    {
        return mIVW;
    }

    public KioskFragment getKioskFragment()
    {
        return new KioskFragment();
    }

    public P4PAnalyticsTrackingManager getP4PTracking()
    {
        return mP4PTracking;
    }

    @Override public boolean isLoggedIn()
    {
        // Logged in means at least one valid external subscription exists, not a store purchase.
        return (ExternalAbo.getFirstValidAbo() != null);
    }

    public boolean isNewsEnabled()
    {
        AppState state = App.get().getState();
        if (state == null)
            return false;

        MainJSON mainJSON = state.getMainJSON();
        if (mainJSON == null)
            return false;

        String newsEnabled = mainJSON.getParameter("newsEnabled");
        if (newsEnabled == null)
            return false;

        // Only the exact string "1" enables news; "true" or "0" both give false, as does a missing
        // state, main JSON or parameter.
        return (newsEnabled.equals("1") ? true : false);
    }

    public boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isSmartphone()
    {
        // A device counts as a smartphone when its smallest width is below the tablet threshold;
        // with a threshold of 600 and a smallest width of 411 dp the result is true, and at 600 dp
        // it is false.
        int minTabletSwdp = getResources().getInteger(R.integer.min_tablet_swdp);
        int currSwdp = getResources().getConfiguration().smallestScreenWidthDp;

        return (currSwdp < minTabletSwdp);
    }

    private void log(String str)
    {
    }

    @Override public void mainActivityOnCreate(P4PActivity activity)
    {
        // These static thumbnail limits are set before super.mainActivityOnCreate so that anything
        // the superclass starts already sees them.
        ThumbsManager.DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1000;
        ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 1000;

        super.mainActivityOnCreate(activity);
    }

    @Override protected void onAboModelLoaded(AboModel model)
    {
        // The returned subscription is not kept here; the call is made for its side effects before
        // the temporary access is added.
        createExternalAboFromCache();

        if (mRegionModel != null)
            model.addTmpDocAccess(mRegionModel);

        if (mAllInOneAbo != null)
            model.addTmpDocAccess(mAllInOneAbo);
    }

    @Override protected void onAppActivated() 
    {
        // mAppCallback exists only when hasXmlFeatures was true in setupConfig, so the same flag
        // guards every use.
        if (hasXmlFeatures())
            mAppCallback.appSessionStarted();
    }

    @Override protected void onAppDeactivated()
    {
        if (hasXmlFeatures())
            mAppCallback.appSessionEnded();
    }

    @Override protected void onArchivModelLoaded(ArchiveModel archive) 
    {
        super.onArchivModelLoaded(archive);

        // TMGS is initialised only after the archive model has loaded.
        if (hasXmlFeatures())
            TMGSManager.init(mAppCallback);
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // Created after super.onCreate; setupRegionals later uses this object without a null
        // check, so createRegionModel must return a model.
        mRegionModel = createRegionModel();

        if (supportsAllInOneAbo())
            mAllInOneAbo = new AllInOneExternalAbo();

        mGA = new GA(this);
        mIVW = new IVW(this);
        mP4PTracking = new P4PAnalyticsTrackingManager(this);

        // Overrides the inherited default for how old downloaded PDFs may get before auto-delete
        // removes them.
        DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 30;
        // WebView remote debugging is turned on for every build that is not the live build.
        if (!C.IS_LIVE_BUILD)
            WebView.setWebContentsDebuggingEnabled(true);

        WISWeekliService.getInstance().setApplicationContext(this);
    }

    @Override public void onZipDownloadCompleted(ZipDownload download)
    {
        MainActivity mainActivity = (MainActivity) getCurrActivity();

        // Branch order matters: the bookmark case needs all three document fields and is tried
        // first, because a pending bookmark also satisfies the plain document test below. Article
        // mode never has mAutoOpenDocName set, so it falls through to the last branch.
        if (mAutoOpenDoc != null && mAutoOpenDocName != null && mAutoOpenCloudBookmark != null)
        {
            try
            {
                // A download for another zip leaves the pending target untouched; for example,
                // with target "A", finishing "B" keeps waiting, and only a finished "A" opens it.
                if (download.getZipDir().getName().equals(mAutoOpenDocName))
                {
                    if (mainActivity.getCurrentFullscreenFragment() != null && 
                            mainActivity.getCurrentFullscreenFragment().isVisible())
                        mainActivity.hideFullscreenFragment();

                    mainActivity.openPdf(mAutoOpenCloudBookmark);

                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                    mAutoOpenCloudBookmark = null;
                }
            }
            catch (Throwable ex)
            {
                // If opening fails for the matching download, the pending target is dropped so it
                // is not tried again on a later download; a failure with another name keeps it.
                if (download.getZipDir().getName().equals(mAutoOpenDocName))
                {
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                    mAutoOpenCloudBookmark = null;
                }
            }
        }
        else if (mAutoOpenDoc != null && mAutoOpenDocName != null)
        {
            try
            {
                if (download.getZipDir().getName().equals(mAutoOpenDocName))
                {
                    if (mainActivity.getCurrentFullscreenFragment() != null && 
                            mainActivity.getCurrentFullscreenFragment().isVisible())
                        mainActivity.hideFullscreenFragment();

                    mainActivity.openPdf(mAutoOpenDoc, -1, false);

                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                }
            }
            catch (Throwable ex)
            {
                if (download.getZipDir().getName().equals(mAutoOpenDocName))
                {
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                }
            }
        }
        else if (mAutoOpenArticleId != null && mAutoOpenArticleDocName != null && mAutoOpenDoc != null)
        {
            try
            {
                if (download.getZipDir().getName().equals(mAutoOpenArticleDocName))
                {
                    if (mainActivity.getCurrentFullscreenFragment() != null && 
                            mainActivity.getCurrentFullscreenFragment().isVisible())
                        mainActivity.hideFullscreenFragment();

                    // Opens the article on top of whatever fragment is current after the
                    // fullscreen one was hidden.
                    mainActivity.openArticle(mAutoOpenDoc, mAutoOpenArticleId, mainActivity.getCurrentFragment());

                    mAutoOpenArticleId = null;
                    mAutoOpenArticleDocName = null;
                    mAutoOpenDoc = null;
                }
            }
            catch (Throwable ex)
            {
                if (download.getZipDir().getName().equals(mAutoOpenArticleDocName))
                {
                    mAutoOpenArticleId = null;
                    mAutoOpenArticleDocName = null;
                    mAutoOpenDoc = null;
                }
            }
        }
    }

    public PopupsHelper popups()
    {
        if (mPopupsHelper == null)
            mPopupsHelper = new PopupsHelper();

        return mPopupsHelper;
    }

    @Override public AppState processPdfPlaces(AppState state)
    {
        // Auto-delete runs only for freshly built state, not restored state, and only while an
        // activity exists; the task is started from the UI thread but executes on the P4P
        // executor. The state is returned unchanged.
        if (!state.isRestoredState() && getCurrActivity() != null)
        {
            getCurrActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    // A subclass may return null from createAutoDeleteTask to skip auto-delete.
                    P4PAsyncTask task = createAutoDeleteTask();
                    if (task != null)
                        task.executeOnP4PExecutor((Void)null);
                }
            });
        }

        return state;
    }

    public BaseRegionModel regionModel()
    {
        return mRegionModel;
    }

    @Override public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> results, 
            AppState state, AboModel abo, ArchiveModel archive, boolean bUnregisterOldAppTrial,
            boolean bForceReinit)
    {
        boolean changed = super.restoreAbosFromList(results, state, abo, archive, 
                bUnregisterOldAppTrial, bForceReinit);

        // The superclass rebuild can replace the access list, so the temporary region and
        // all-in-one access is added again after it.
        if (mRegionModel != null)
            abo().addTmpDocAccess(mRegionModel);

        if (mAllInOneAbo != null)
            abo().addTmpDocAccess(mAllInOneAbo);

        // The probe subscription is set up again only when the restore actually changed something.
        if (changed && mRegionModel != null)
            mRegionModel.setupProbeAbo(abo);

        // Fired whether or not anything changed, which also posts the login state event.
        fireDocAccessUpdated();

        return changed;
    }

    @Override public void setAccessTokenFailedWithError(int errorCode, String error)
    {
        log("setAccessTokenFailedWithError: errorCode:" + errorCode + " message:" + error);
    }

    public void setupAutoOpenArticle(PdfDocument doc, String articleID)
    {
        // Ignored while another article is pending; a pending document or bookmark is replaced
        // instead.
        if (mAutoOpenArticleId != null)
            return;

        disableAutoOpenDoc();
        disableAutoCloudBookmark();

        mAutoOpenArticleId = articleID;
        mAutoOpenDoc = doc;
        // The article's zip directory name is stored apart from mAutoOpenDocName so the plain
        // document branch never matches it.
        mAutoOpenArticleDocName = getZipDirForDoc(doc).getName();
    }

    public void setupAutoOpenCloudBookmark(CloudBookmark bookmark)
    {
        // Ignored while another bookmark is pending; any pending document or article is replaced.
        if (mAutoOpenCloudBookmark != null)
            return;

        disableAutoOpenDoc();
        disableAutoOpenArticle();

        mAutoOpenCloudBookmark = bookmark;
        mAutoOpenDoc = bookmark.getPdfDocument();
        mAutoOpenDocName = getZipDirForDoc(bookmark.getPdfDocument()).getName();
    }

    public void setupAutoOpenDoc(PdfDocument doc)
    {
        // A pending document or article wins; a new request is dropped rather than replacing it.
        if (mAutoOpenDoc != null || mAutoOpenArticleId != null)
            return;

        mAutoOpenDoc = doc;
        mAutoOpenDocName = getZipDirForDoc(mAutoOpenDoc).getName();
    }

    @Override protected C setupConfig()
    {
        // Media zips go to a hidden folder under the app's external files directory.
        PdfMediaManager.init(new File(getExternalFilesDir(null), ".zips"));

        PdfReader.Initializer pdfReaderInitializer = new PdfReader.Initializer(this, MOLPdfReaderActivity.class);
        pdfReaderInitializer.setHtml5ActivityClass(PdfHTML5Activity.class);

        // The article reader activity is registered only when XML features are on.
        if (hasXmlFeatures())
            pdfReaderInitializer.setPdfArticleViewActivityClass(MOLArticleActivity.class);

        pdfReaderInitializer.init();

        C.USES_PAGE_BY_PAGE_PDF = true;
        C.USES_CLOUD = true;
        // Cloud bookmarks are switched on just above, so the guarded initialisation below always
        // runs as the code stands.
        C.USES_CLOUD_BOOKMARKS = true;

        CloudManager.setFactory(new CloudManagerFactory());

        if (C.USES_CLOUD_BOOKMARKS)
            CloudBookmarksManager.init(getApplicationContext());

        // Consts must be created here before weekliAccessTokenSecret reads Consts.get.
        Consts.create();

        if (hasXmlFeatures())
            mAppCallback = createTMGSAppCallback();

        return null;
    }

    @Override public AppState setupRegionals(AppState state)
    {
        // Requires onCreate to have set mRegionModel; the probe subscription is set against the
        // current subscription model.
        mRegionModel.setupRegionals(state);
        mRegionModel.setupProbeAbo(abo());
        return state;
    }

    @Override public String uniqueUserId()
    {
        // The user id is the UDID passed through Settings.calculateMD5, so it stays the same for
        // one device.
        return Settings.calculateMD5(getUDID());
    }

    @Override public String weekliAccessTokenSecret()
    {
        return Consts.get.WEEKLI_API_SECRET;
    }

    public abstract int cmpAccountId();
    public abstract String cmpPMId();
    public abstract int cmpPropertyId();
    public abstract String cmpPropertyName();
    public abstract BaseExternalAbo createExternalAbo(String externalAboId, String token);
    public abstract BaseExternalAbo createExternalAboFromCache();
    protected abstract BaseRegionModel createRegionModel();
    public abstract String getAGBUrl();
    public abstract String getAppPreffix();
    public abstract String getExtAboBaseUrl();
    public abstract String getExtAboClientId();
    public abstract String getExtAboPasswordRemindUrl();
    public abstract String getExtAboSecret();
    public abstract String getGoogleAdServerId();
    public abstract String getIVWOfferIdentifier();
    public abstract String getImpressumUrl();
    public abstract String getPrivacyUrl();
    public abstract String getPushAutoDownloadChannel();
    public abstract String getPushNewsChannel();
    public abstract String getPushPdfChannel();
    public abstract boolean usesGoogleAdsInPdfReader();

    /**
     * Hooks below return defaults that brand subclasses override; null means the URL or ad unit is
     * not used.
     */
    public String getGoogleAdUnitId(String group, String pdfName)
    {
        return null;
    }

    public String getLoginUrl()
    {
        return null;
    }

    public String getNewsUrl()
    {
        return null;
    }

    @Override protected void initOnMainActivityCreate()
    {

    }

    public boolean hasCoupons()
    {
        return true;
    }

    public boolean hasDoubleWeekliWidget()
    {
        return true;
    }

    public boolean hasExternalSSO()
    {
        return true;
    }

    public boolean hasIVWTrackingLib()
    {
        return false;
    }

    public boolean hasRestorePurchases()
    {
        return true;
    }

    public boolean hasWeekliWidget()
    {
        return true;
    }

    public boolean hasXmlFeatures()
    {
        return true;
    }

    public boolean isMainGroupAlwaysFirstInArchive()
    {
        return false;
    }

    public void onRegionChanged(BaseRegionModel model, PdfGroup group)
    {

    }

    public boolean showForgetPassword()
    {
        return true;
    }

    public boolean supportsAllInOneAbo()
    {
        return false;
    }

    public boolean supportsAutoDownload()
    {
        return false;
    }

    public boolean supportsMultipleRegions()
    {
        return true;
    }
}
