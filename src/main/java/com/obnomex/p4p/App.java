package com.obnomex.p4p;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: the framework's singleton and controller. It loads the app state (the server's main JSON, with
 * the cache as fallback), keeps the models and the current activity, and starts issue downloads.
 */
public class App extends Application
{
	public interface AppInitListener
	{
		void onApplicationInitDone(AppState state);
	}

	private static App mInstance;

	protected volatile AppState mState;
	protected P4PActivity mCurrActivity;
	protected P4PHttp mP4PHttp;
	protected AboModel mAboModel;
	protected ArchiveModel mArchiveModel;
	protected final P4PTracking mP4PTracking = new P4PTracking();
	protected boolean mAppFirstStart;
	protected boolean mInitRunning;
	protected final Handler mUIHandler = new Handler(Looper.getMainLooper());
	protected final ExecutorService mInitExecutor = Executors.newSingleThreadExecutor();

	public static App get()
	{
		return mInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
		mAppFirstStart = !getPreferences().getBoolean("appStarted", false);
		getPreferences().edit().putBoolean("appStarted", true).apply();
		setupConfig();
		mP4PHttp = new P4PHttp();
		mAboModel = new AboModel();
		mArchiveModel = new ArchiveModel(new File(getFilesDir(), "archive.json"));
	}

	/** sets the app's configuration (C and the registered readers); the default is the framework's */
	protected C setupConfig()
	{
		new PdfReader.Initializer(this, PdfReaderActivity.class).init();
		return C.get;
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
		return Settings.get().getServerUrl().startsWith("https:");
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
		if (mInitRunning)
			return true;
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
						synchronized (App.this)
						{
							mState = state;
							mInitRunning = false;
						}
						fireAppInit();
					}
				});
			}
		});
		return true;
	}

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
		mainJSON = new MainJSON();
		if (source.loadFromCache(mainJSON, null) && source.getStatus() == P4PDataSource.STATUS.LOADED_CACHE)
			return new AppState(mainJSON, AppState.STATUS_LOADED_FROM_CACHE);
		return new AppState(null, Settings.hasNetwork() ? AppState.STATUS_LOADING_ERROR : AppState.STATUS_NETWORK_ERROR);
	}

	/** tells the app's screens that the init is done */
	public void fireAppInit()
	{
		EV.post("evAppInitDone", mState);
		if (mCurrActivity != null)
			mCurrActivity.fireOnApplicationInitDone(mState);
	}

	public ZipDir getZipDirForDoc(PdfDocument doc)
	{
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

	/** an issue's zip was downloaded and unpacked: it goes into the archive */
	public void onZipDownloadCompleted(ZipDownload download)
	{
		AppState state = mState;
		try
		{
			int docId = Integer.parseInt(download.getZipDir().getName());
			PdfDocument doc = state != null ? state.getPdfPlaces().findDocumentById(docId) : null;
			if (doc != null)
				mArchiveModel.addDocument(doc);
		}
		catch (NumberFormatException e)
		{
			// a preview download is not archived
		}
	}
}
