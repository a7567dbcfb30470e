package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

import com.obnomex.events.EV;
import com.obnomex.html.HtmlReader;
import com.obnomex.html.SimpleHtmlReaderActivity;
import com.obnomex.p4p.autodownload.policy.DownloadPolicy;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.DateUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: the framework's singleton and controller. It loads the app state (the server's main JSON, with
 * the cache as fallback), keeps the models and the current activity, and starts issue downloads.
 */
public class App extends Application implements Configuration.Provider
{
	public interface AppInitListener
	{
		void onApplicationInitDone(AppState state);
	}

	/**
	 * Set in onCreate; get() and getPreferences() return or use null before that.
	 */
	private static App mInstance;

	/**
	 * Written on the UI thread and read from other threads.
	 */
	protected volatile AppState mState;
	protected P4PActivity mCurrActivity;
	protected P4PHttp mP4PHttp;
	protected AboModel mAboModel;
	protected ArchiveModel mArchiveModel;
	protected final P4PTracking mP4PTracking = new P4PTracking();
	protected boolean mAppFirstStart;
	protected boolean mInitRunning;
	protected final Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so state loads never run at the same time.
	 */
	protected final ExecutorService mInitExecutor = Executors.newSingleThreadExecutor();
	/** the store transactions that are in the abo model */
	protected final Set<String> mPurchaseTransactions = new HashSet<>();
	/** downloaded issues older than this many days are deleted at start, 0 = never */
	public static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 0;
	protected TextAssetManager mTextAssetManager;
	protected final DownloadPolicy mDownloadPolicy = new DownloadPolicy();

	public static App get()
	{
		return mInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
		// It is read before the flag is written, so only the very first launch sees true.
		mAppFirstStart = !getPreferences().getBoolean("appStarted", false);
		getPreferences().edit().putBoolean("appStarted", true).apply();
		new HtmlReader.Initializer(this, SimpleHtmlReaderActivity.class).init(); // before setupConfig, which an app may override
		setupConfig();
		afterInitSettings();
		mP4PHttp = new P4PHttp();
		mTextAssetManager = new TextAssetManager(this);
		mAboModel = new AboModel();
		onAboModelLoaded(mAboModel);
		// The archive is kept in the app's files folder.
		mArchiveModel = new ArchiveModel(new File(getFilesDir(), "archive.json"));
		onArchivModelLoaded(mArchiveModel);
	}

	/** hooks of the app: settings, models and the loaded state are ready; the app came to or left the foreground */
	protected void afterInitSettings()
	{
	}

	protected void onAboModelLoaded(AboModel model)
	{
	}

	protected void onArchivModelLoaded(ArchiveModel archive)
	{
	}

	protected void onAppActivated()
	{
	}

	protected void onAppDeactivated()
	{
	}

	protected void initOnMainActivityCreate()
	{
	}

	public AppState processPdfPlaces(AppState state)
	{
		return state;
	}

	public AppState setupRegionals(AppState state)
	{
		return state;
	}

	/** the user gave the App-ID of an earlier install, or chose to unregister this one */
	public void appIdGetOldIdFromUserOrUnregister(String oldId)
	{
	}

	/** the App-ID of this install was unregistered at the server (ok), see AppIdOldIdVerifiedTask */
	public void appIdUnregisterCompleted(boolean ok)
	{
	}

	protected String getAppMainProcessName()
	{
		return getPackageName();
	}

	public boolean isLoggedIn()
	{
		return false;
	}

	public String getUDID()
	{
		return Settings.get().getUDIDForFeedback();
	}

	public TextAssetManager getTextAssetManager()
	{
		return mTextAssetManager;
	}

	/** sets the app's configuration (C and the registered readers); the default is the framework's */
	protected C setupConfig()
	{
		new PdfReader.Initializer(this, PdfReaderActivity.class).init();
		return C.get;
	}

	/** the device is a tablet (smallest width of 600 dp or more) */
	public boolean ANDROID_TABLET()
	{
		// 600 dp is the threshold: a smallest width of 599 dp counts as a phone.
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static SharedPreferences getPreferences()
	{
		return mInstance.getSharedPreferences(C.DEFAULT_PREFERENCES, MODE_PRIVATE);
	}

	public static SharedPreferences.Editor editPreferences()
	{
		return getPreferences().edit();
	}

	public void setCurrentActivity(P4PActivity activity)
	{
		mCurrActivity = activity;
	}

	public P4PActivity getCurrActivity()
	{
		return mCurrActivity;
	}

	/** the main activity was created (null when started without one, e.g. from a push) */
	public void mainActivityOnCreate(P4PActivity activity)
	{
		initOnMainActivityCreate();
	}

	public AppState getState()
	{
		return mState;
	}

	public AboModel abo()
	{
		return mAboModel;
	}

	public ArchiveModel archive()
	{
		return mArchiveModel;
	}

	public P4PHttp p4pHttp()
	{
		return mP4PHttp;
	}

	public P4PTracking p4pTracking()
	{
		return mP4PTracking;
	}

	public boolean isAppFirstStart()
	{
		return mAppFirstStart;
	}

	public boolean isSecureDownload()
	{
		// Only a server URL that starts with lowercase "https:" counts.
		return Settings.get().getServerUrl().startsWith("https:");
	}

	/** the app's rules of the auto-download of issues; the framework's own never download */
	public DownloadPolicy getDownloadPolicy()
	{
		return mDownloadPolicy;
	}

	/** now, in milliseconds */
	public long getTimestampMillis()
	{
		return Settings.get().getTime().getTime();
	}

	/** opens the app as its launcher icon does, with the extras (may be null) */
	public PendingIntent getSimpleAppStartPendingIntent(Bundle extras)
	{
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		// Request code 0 with FLAG_UPDATE_CURRENT: every call shares one PendingIntent and
		// replaces its extras. From API 31, a PendingIntent must state its mutability.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** WorkManager (the auto-download worker) starts on its first use, with its defaults */
	@Override
	public Configuration getWorkManagerConfiguration()
	{
		return new Configuration.Builder().build();
	}

	public String getDefaultFeedbackEmail()
	{
		return getString(R.string.p4pDefaultFeedbackEmail);
	}

	private PackageInfo getPackageInfo()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package is always installed, so this is unexpected and is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** the app's version name, as in the manifest */
	public String getAppVersion()
	{
		return getPackageInfo().versionName;
	}

	public String getAppVersionFull()
	{
		// For example versionName "4.2" and versionCode 42 give "4.2 (42)".
		return getAppVersion() + " (" + getPackageInfo().versionCode + ")";
	}

	public void setUiNightMode(boolean night)
	{
		AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}

	public void postOnUIThread(Runnable runnable)
	{
		mUIHandler.post(runnable);
	}

	/** a web page wants a link opened in a new window: true if the app handled it */
	public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url)
	{
		return false;
	}

	/**
	 * Loads the app state in the background, unless a valid one is there and no reload is forced; then (also when
	 * nothing is loaded) "evAppInitDone" is posted with the state.
	 * @return true if loading started
	 */
	public synchronized boolean initApp(boolean force)
	{
		// A call during a load starts no second one; the running load posts the event.
		if (mInitRunning)
			return true;
		// A valid state is reported at once, without a load.
		if (!force && mState != null && mState.isValid())
		{
			EV.post("evAppInitDone", mState);
			return false;
		}
		mInitRunning = true;
		mInitExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final AppState state = loadState();
				postOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The flag is cleared together with the new state, under the same lock
						// that initApp holds.
						synchronized (App.this)
						{
							mState = state;
							mInitRunning = false;
						}
						// Places and regions are processed only when the state has places.
						if (state.getPdfPlaces() != null)
							mState = setupRegionals(processPdfPlaces(state));
						// Store purchases are merged after every load; mPurchaseTransactions keeps
						// a repeated restore from adding one twice.
						restoreAbosFromList(PayLib.get().getPurchases(), mState, mAboModel, mArchiveModel, false, false);
						fireAppInit();
					}
				});
			}
		});
		return true;
	}

	/**
	 * The server comes first, and only fresh server data is checked for a forced update. Then the
	 * cache is tried, then an error that tells whether there is any network.
	 */
	protected AppState loadState()
	{
		P4PDataSource<MainJSON> source = new P4PDataSource<>("main", mP4PHttp.p4pGET("main.json"), new Date());
		MainJSON mainJSON = new MainJSON();
		source.loadFromServer(mainJSON, false);
		if (source.getStatus() == P4PDataSource.STATUS.LOADED_SERVER)
		{
			if (ForcedUpdateCheck.isUpdateForced(getAppVersion(), mainJSON))
				return new AppState(mainJSON, AppState.STATUS_FORCED_UPDATE);
			return new AppState(mainJSON, AppState.STATUS_LOADED);
		}
		// A fresh object, so nothing from the failed server load mixes with the cache.
		mainJSON = new MainJSON();
		if (source.loadFromCache(mainJSON, null) && source.getStatus() == P4PDataSource.STATUS.LOADED_CACHE)
			return new AppState(mainJSON, AppState.STATUS_LOADED_FROM_CACHE);
		return new AppState(null, Settings.hasNetwork() ? AppState.STATUS_LOADING_ERROR : AppState.STATUS_NETWORK_ERROR);
	}

	/** the issues the user may read changed (subscriptions, logins) */
	public void fireDocAccessUpdated()
	{
		EV.post("evDocAccessUpdated", null);
	}

	/**
	 * Starts a purchase in the store. The provider, if it is a PayLib.PayLibPurchaseListener, hears the result with
	 * the tag.
	 * @return the request id, null if not started (the store's item is not known)
	 */
	public Object purchaseWithPayLib(Activity activity, ProgressDialogProvider provider, AboProduct product, SkuItem skuItem, PurchaseTag tag)
	{
		// Without a store item, nothing is started in the store.
		if (skuItem == null)
			return null;
		PayLib.PayLibPurchaseListener listener = provider instanceof PayLib.PayLibPurchaseListener ? (PayLib.PayLibPurchaseListener) provider : null;
		return PayLib.get().purchase(activity, skuItem, listener, tag);
	}

	/**
	 * A purchase was paid: it goes into the abo model (see addPurchase) as of now.
	 * @return true if its issue is now accessible
	 */
	public synchronized boolean finalizePurchaseSuccess(PurchaseTag tag, String transactionId, boolean bFireDocAccessUpdated)
	{
		// The purchase time is now, and the issue itself is always granted.
		if (addPurchase(mAboModel, tag, transactionId, Settings.get().getTime(), true) && bFireDocAccessUpdated)
			fireDocAccessUpdated();
		return mAboModel.hasDocAccess(tag.getDocument());
	}

	/**
	 * Adds the store's paid purchases that the abo model lacks, each as its product in the state's main JSON (or an
	 * issue in the archive) finalized at its purchase time; an abo also grants the group's latest issue by then.
	 * @return true if the abo model changed (always with bForceReinit)
	 */
	public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> results, AppState state, AboModel abo, ArchiveModel archive,
			boolean bUnregisterOldAppTrial, boolean bForceReinit)
	{
		boolean changed = bForceReinit;
		List<? extends PdfDocument> docs = archive.getDocumentsMerged(state.getStartPageDocs(), false, abo);
		for (Platform.PaymentsResult result : results)
		{
			PurchaseTag tag = null;
			for (PdfDocument doc : docs)
			{
				// docs are newest first: the first one released by the purchase time stays
				for (AboProduct product : doc.getGroup().getProductsAvailable())
				{
					// docs run newest first, and the tag moves on while its issue is released
					// after the purchase time. Purchase on day 10 with issues of days 12, 9 and 8:
					// day 12 is tagged first, then day 9 replaces it, and day 8 does not.
					if (product.getProductId().equals(result.getProductId())
							&& (tag == null || tag.getDocument().getReleaseDateFull().after(result.getPurchaseTime())))
						tag = new PurchaseTag(product, doc, null);
				}
				// A single-issue match replaces whatever tag was found before.
				AboProduct single = doc.getSinglePurchaseProduct();
				if (single != null && single.getProductId().equals(result.getProductId()))
					tag = new PurchaseTag(single, doc, null);
			}
			// A single issue is always granted, and an abo's issue only if it came out by the
			// purchase time. If every issue came out later, the abo is added but not the issue.
			if (tag != null && addPurchase(abo, tag, result.getTransactionId(), result.getPurchaseTime(),
					tag.getProduct().getDays() == 0 || !tag.getDocument().getReleaseDateFull().after(result.getPurchaseTime())))
				changed = true;
		}
		return changed;
	}

	/**
	 * Adds a store transaction (once) to the abo model: an abo of the issue's group for the product's days from the
	 * time's day, and the issue itself if withIssue (always for a single issue).
	 */
	protected boolean addPurchase(AboModel abo, PurchaseTag tag, String transactionId, Date time, boolean withIssue)
	{
		// Each transaction id is added only once while the process lives, since the set is kept in
		// memory only.
		if (!mPurchaseTransactions.add(transactionId))
			return false;
		if (tag.getProduct().getDays() > 0)
		{
			// The abo runs from the start of the purchase day: bought on day D at 15:30 with 7
			// days gives D 00:00 to D+7 00:00.
			Date from = DateUtils.normalizeToDayStart(time);
			Calendar day = Calendar.getInstance();
			day.setTime(from);
			day.add(Calendar.DAY_OF_YEAR, tag.getProduct().getDays());
			abo.addItem(new AboModel.AboItem(tag.getDocument().getGroupId(), from, day.getTime()));
		}
		if (withIssue)
			abo.addItem(new AboModel.DocItem(tag.getDocument()));
		return true;
	}

	/** tells the app's screens that the init is done */
	public void fireAppInit()
	{
		// The abo checks and the cloud sync run only on a valid state, but the event is also
		// posted for a failed one.
		if (mState != null && mState.isValid())
		{
			ExternalAbo.checkAbos();
			if (C.USES_CLOUD)
				CloudManager.get().synchronize();
		}
		EV.post("evAppInitDone", mState);
		// The current activity is also told directly, besides the event.
		if (mCurrActivity != null)
			mCurrActivity.fireOnApplicationInitDone(mState);
	}

	public ZipDir getZipDirForDoc(PdfDocument doc)
	{
		// The folder name is the issue id in decimal; archiveZipDownload parses it back from this
		// name.
		return ZipDlManager.get().getZipDir(Integer.toString(doc.getId()), doc.getPdfZipUrl());
	}

	/** the folder of a preview download, apart from the full issue's */
	public ZipDir getPreviewZipDirForDoc(PdfDocument doc)
	{
		return ZipDlManager.get().getZipDir("preview" + doc.getId(), doc.getPdfZipUrl());
	}

	/** starts (or resumes) the download of an issue's zip */
	public void downloadDoc(PdfDocument doc)
	{
		getZipDirForDoc(doc).download(true);
	}

	/** an issue's zip was downloaded and unpacked (hook, after it went into the archive) */
	public void onZipDownloadCompleted(ZipDownload download)
	{
	}

	/** an issue's zip was downloaded and unpacked: it goes into the archive, and the screens hear of it */
	public void archiveZipDownload(ZipDownload download)
	{
		// One read of the volatile state, so both uses below see the same one.
		AppState state = mState;
		try
		{
			// A name like "preview12" fails to parse, which is how a preview is kept out of the
			// archive.
			int docId = Integer.parseInt(download.getZipDir().getName());
			PdfDocument doc = state != null && state.getPdfPlaces() != null ? state.getPdfPlaces().findDocumentById(docId) : null;
			if (doc != null)
				mArchiveModel.addDocument(doc);
		}
		catch (NumberFormatException e)
		{
			// a preview download is not archived
		}
		// Posted for every download, preview or not, and also when the issue is not found.
		EV.post("evZipDownloadDone", download);
	}
}
