package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * P4PActivity, the base of every app screen, on the content server
 * stand-in with the sample data. Its hello and in-app messages are tested from the DH app's start in epaper.KioskTest.
 */
@RunWith(RobolectricTestRunner.class)
public class P4PActivityTest
{
	/** the reader activity an app registers; never started here, only named in the intent */
	public static class Reader extends Activity
	{
	}

	private File mData;
	private ContentServer mServer;

	@Before
	public void setUp() throws IOException
	{
		// Each test works on its own copy of the sample data. feedbackMailGoesToTheCountrysAddress
		// edits the main JSON of this copy before the state loads.
		mData = Host.copySampleData();
		mServer = Host.startServer(mData);
	}

	@After
	public void tearDown()
	{
		Host.stopServer(mServer);
		// Registers no reader class again, so the Reader registered by the reader tests does not
		// carry into the next test.
		new PdfReader.Initializer(App.get(), null).init();
	}

	/**
	 * Starts the app's init and blocks until a state exists. Tests that look up issues call this
	 * before anything else.
	 */
	static AppState loadState()
	{
		App.get().initApp(true);
		Host.waitFor("init", () -> App.get().getState() != null);
		return App.get().getState();
	}

	/** an issue of the sample data, downloaded (the screen's start has set up the storage) */
	static PdfDocument downloaded(int id)
	{
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(id);
		App.get().downloadDoc(doc);
		// Both conditions must hold: the zip dir's status is 3 and no download is still running.
		// Only then are the files checked next in place.
		Host.waitFor("issue " + id, () -> App.get().getZipDirForDoc(doc).getStatus() == 3 && Host.downloadsIdle());
		return doc;
	}

	static AlertDialog latestDialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// The click only posts the button's handler to the main looper. Idling runs it, so the
		// button's effect is visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	// the screen on top is the app's current activity. A pause/resume without a stop (a
	// translucent permission or billing screen on top) must not keep the screen current after it stopped
	@Test
	public void currentActivityFollowsTheActivityStack()
	{
		ActivityController<P4PActivity> first = Robolectric.buildActivity(P4PActivity.class).setup();
		assertSame(first.get(), App.get().getCurrActivity());
		// A pause and resume without a stop, as under a translucent screen on top. The first
		// screen must stay current.
		first.pause().resume();
		ActivityController<P4PActivity> second = Robolectric.buildActivity(P4PActivity.class).setup();
		assertSame(second.get(), App.get().getCurrActivity());
		second.pause().stop().destroy();
		// With the second screen gone, the first (still started) is current again, although it was
		// never resumed anew.
		assertSame(first.get(), App.get().getCurrActivity());
		first.pause().stop();
		// Once the last started screen stops, no screen is current.
		assertNull(App.get().getCurrActivity());
	}

	// an issue download that ends while the app's data failed to load (no issues known) is reported done
	@Test
	public void downloadEndsWhileTheDataFailedToLoad()
	{
		loadState();
		Robolectric.buildActivity(P4PActivity.class).setup();
		// The issue is looked up before the swap below, since the error state knows no issues.
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(201);
		List<Object> done = new ArrayList<>();
		EV.register("evZipDownloadDone", (name, data) -> done.add(data));
		App.get().mState = new AppState(null, AppState.STATUS_LOADING_ERROR);
		App.get().downloadDoc(doc);
		// The wait is the check: the test holds only if evZipDownloadDone is posted for this
		// download.
		Host.waitFor("the download's end", () -> !done.isEmpty());
	}

	// a tapped push naming an issue, delivered to the running screen, downloads that issue
	@Test
	public void pushOpenDownloadsTheIssue()
	{
		loadState();
		ActivityController<P4PActivity> screen = Robolectric.buildActivity(P4PActivity.class).setup();
		// Delivered as a new intent to the screen already running, not as a fresh start.
		screen.newIntent(new Intent().putExtra("pushDocId", 201));
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(201);
		Host.waitFor("issue 201", () -> App.get().getZipDirForDoc(doc).getStatus() == 3 && Host.downloadsIdle());
		assertTrue(new File(App.get().getZipDirForDoc(doc).getDir(), "201.pdf").isFile());
	}

	// results come back to the screen stopped behind the store's or the system's screen. A purchase result
	// stays with PayLib (a result passed on would reopen the screen's fragments for changes); any other result and
	// the permission answers (PermissionHandler asks for none) reach the screen's launchers
	@Test
	public void resultsGoToPayLibAndPermissionHandlerFirst()
	{
		ActivityController<P4PActivity> screen = Robolectric.buildActivity(P4PActivity.class).setup();
		P4PActivity a = screen.get();
		List<Object> got = new ArrayList<>();
		ActivityResultLauncher<Intent> page = a.getActivityResultRegistry().register("page", new ActivityResultContracts.StartActivityForResult(), got::add);
		ActivityResultLauncher<String> camera = a.getActivityResultRegistry().register("camera", new ActivityResultContracts.RequestPermission(), got::add);
		page.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/")));
		// The request codes are read from what the launchers started, so the results below come
		// back under the same codes.
		int pageCode = shadowOf(a).getNextStartedActivityForResult().requestCode;
		camera.launch("android.permission.CAMERA");
		int cameraCode = shadowOf(a).getLastRequestedPermission().requestCode;
		// Once stopped, the screen's fragment manager has saved its state, and the results below
		// arrive as if from behind another screen.
		screen.pause().stop();

		a.onActivityResult(PayLib.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, new Intent());
		// The state is still saved, so the purchase result did not go through the base class,
		// which would mark the state as not saved.
		assertTrue("a purchase result is not passed on", a.getSupportFragmentManager().isStateSaved());
		a.onActivityResult(pageCode, Activity.RESULT_OK, new Intent());
		a.onRequestPermissionsResult(cameraCode, new String[] { "android.permission.CAMERA" }, new int[] { PackageManager.PERMISSION_GRANTED });
		// Exactly two arrive: the page's result first, then the permission answer, which the
		// RequestPermission contract turns into Boolean.TRUE.
		assertEquals(2, got.size());
		assertEquals(Activity.RESULT_OK, ((ActivityResult) got.get(0)).getResultCode());
		assertEquals(Boolean.TRUE, got.get(1));
	}

	// the forced update dialog shows the server's text; OK opens the store link and closes the app
	// (this activity is never destroyed: its onDestroy would end the process)
	@Test
	public void forcedUpdateDialogOpensTheStore()
	{
		AppState state = loadState();
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		a.launchForcedUpdateDialog(null, state.getMainJSON().getUpdateText(), state.getMainJSON().getAndroidStoreLink());
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		// The text comes from the main JSON of the sample data.
		assertTrue(message(dialog).startsWith("Eine neue Version der Harke-App"));
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=de.die.harke.mobil", store.getDataString());
		assertTrue(a.isFinishing());
	}

	// the blocking progress dialog shows "loading" or the given text and hides again
	@Test
	public void blockingProgressDialogShowsAndHides()
	{
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		a.showBlockingProgressDialog();
		assertTrue(a.getLoadingProgressDialog().isShowing());
		assertTrue(Host.texts(a.getLoadingProgressDialog().getWindow().getDecorView()).contains("Die Harke wird geladen"));
		a.showBlockingProgressDialog("Ausgaben werden gelöscht …");
		assertTrue(Host.texts(a.getLoadingProgressDialog().getWindow().getDecorView()).contains("Ausgaben werden gelöscht"));
		a.hideBlockingProgressDialog();
		assertFalse(a.getLoadingProgressDialog().isShowing());
	}

	// "loaded from cache" is told once; the init errors show their message and OK closes the app
	// (these activities are never destroyed: their onDestroy would end the process)
	@Test
	public void initOutcomeDialogs()
	{
		// Set explicitly so the outcome does not depend on what an earlier screen left in this
		// static flag.
		P4PActivity.mShouldShowLoadedFromCacheMsg = true;
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		a.handleINIT_OK_CACHED();
		a.handleINIT_OK_CACHED();
		// One dialog in all: the first call showed it, the second showed nothing, and the screen's
		// start showed none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(a.getString(R.string.appLoadedFromCache), message(latestDialog()));

		a.handleINIT_ERROR_NO_NETWORK();
		assertEquals(a.getString(R.string.errorLoadingAppNoNetwork), message(latestDialog()));
		a.handleINIT_ERROR();
		assertEquals(a.getString(R.string.appLoadingError), message(latestDialog()));
		// The negative button of the latest dialog, the one from handleINIT_ERROR, closes the app.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());

		// A second screen is needed because the first is finishing. Its button is checked on its
		// own.
		P4PActivity b = Robolectric.buildActivity(P4PActivity.class).setup().get();
		b.handleINIT_ERROR_AMAZON_ENV_MISSING();
		assertEquals(b.getString(R.string.appLoadingErrorNoAmazonEnv), message(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(b.isFinishing());
	}

	// opening a downloaded issue starts the registered reader with the issue's PDF and all its settings; a
	// preview open is limited to the group's preview pages; an issue not on the device does not open
	@Test
	public void openReaderStartsTheReaderWithTheIssue()
	{
		loadState();
		// Registers Reader as the app's reader class; tearDown registers none again.
		new PdfReader.Initializer(App.get(), Reader.class).init();
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		PdfDocument doc = downloaded(101);

		assertTrue(a.openReader(doc, 2, false));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Reader.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(App.get().getZipDirForDoc(doc).getDir(), "101.pdf").getAbsolutePath(), intent.getStringExtra("PDF_PATH"));
		assertEquals("Die Harke 07.12.2026", intent.getStringExtra("PDF_TITLE"));
		assertEquals(101, intent.getIntExtra("PDF_ISSUE_ID", 0));
		assertEquals(1, intent.getIntExtra("PDF_GROUP_ID", 0));
		assertEquals(doc.getReleaseDateFull().getTime(), intent.getLongExtra("PDF_RELEASE_DATE", 0));
		assertEquals(2, intent.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));
		// The prefix is "g", the group id, "_d", the issue id, "_", the release time in
		// milliseconds and "_". For group 1 and issue 101 that is "g1_d101_", then the time, then
		// "_".
		assertEquals("g1_d101_" + doc.getReleaseDateFull().getTime() + "_", intent.getStringExtra("PDF_BOOKMARKS_PREFFIX"));
		assertFalse(intent.getBooleanExtra("PDF_PORTRAIT_50_ZOOM", true));
		assertFalse(intent.getBooleanExtra("PDF_LANDSCAPE_50_ZOOM", true));
		assertTrue(intent.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", false));
		assertFalse(intent.getBooleanExtra("PDF_HAS_MEDIA", true));
		assertTrue(intent.hasExtra("PDF_DOCUMENT"));
		assertFalse(intent.hasExtra("PDF_PREVIEW_MAX_PAGES"));

		// The preview has its own zip dir and is downloaded apart from the full issue.
		App.get().getPreviewZipDirForDoc(doc).download(true);
		Host.waitFor("preview", () -> App.get().getPreviewZipDirForDoc(doc).getStatus() == 3 && Host.downloadsIdle());
		// A start index of -1 opens at index 0, as checked below.
		assertTrue(a.openReader(doc, -1, true));
		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(2, preview.getIntExtra("PDF_PREVIEW_MAX_PAGES", 0));
		assertEquals(0, preview.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));

		// Issue 102 was never downloaded here, so nothing starts.
		assertFalse(a.openReader(App.get().getState().getPdfPlaces().findDocumentById(102), 0, false));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// for an issue the server has updated, the popup's "Update" downloads it anew, "Open" opens it
	@Test
	public void issueUpdatePopupUpdatesOrOpens() throws IOException
	{
		loadState();
		new PdfReader.Initializer(App.get(), Reader.class).init();
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		// With the epoch as the stored date, the server's issue is newer, so the issue counts as
		// updated.
		PdfDocumentArchived doc = new PdfDocumentArchived(downloaded(100), new Date(0));
		assertTrue(doc.isUpdated());
		// A file the update must not keep: the new download replaces the issue's folder as a
		// whole.
		File stale = new File(App.get().getZipDirForDoc(doc).getDir(), "old-page.pdf");
		assertTrue(stale.getParentFile().isDirectory());
		assertTrue(stale.createNewFile());

		assertTrue(a.issueUpdatePopupShow(doc, null));
		// Item 0 is "Update".
		shadowOf(latestDialog()).clickOnItem(0);
		Host.waitFor("the new download", () -> App.get().getZipDirForDoc(doc).getStatus() == 3 && Host.downloadsIdle());
		assertFalse(stale.exists());
		assertTrue(new File(App.get().getZipDirForDoc(doc).getDir(), "100.pdf").isFile());
		// After the new download the issue no longer counts as updated.
		assertFalse(doc.isUpdated());

		assertTrue(a.issueUpdatePopupShow(doc, null));
		// Item 1 is "Open", which starts the reader at page index 0.
		shadowOf(latestDialog()).clickOnItem(1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(100, intent.getIntExtra("PDF_ISSUE_ID", 0));
		assertEquals(0, intent.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));
	}

	// the App-ID dialog is offered once; "save" writes an e-mail with the App-ID
	@Test
	public void saveAppIdDialogMailsTheAppIdOnce()
	{
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		a.showSaveAppIdDialog(false);
		AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(Settings.get().getAppId()));

		// A new screen does not offer the dialog again; the offer is remembered beyond the screen
		// that made it.
		P4PActivity b = Robolectric.buildActivity(P4PActivity.class).setup().get();
		int shown = ShadowDialog.getShownDialogs().size();
		b.showSaveAppIdDialog(false);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	// the feedback e-mail goes to the address the server names for the user's country, with the subject and the
	// body template filled with the app's data (the resources hold no feedback template yet: a one-placeholder string
	// stands for it)
	@Test
	public void feedbackMailGoesToTheCountrysAddress() throws IOException
	{
		String country = Settings.get().getCountryCode();
		// Adds an address for the device's country next to the DE one, so the test holds whatever
		// country the runtime reports.
		Host.editMainJson(mData, "{\"DE\": \"leserservice@example.org\"}",
				"{\"DE\": \"leserservice@example.org\", \"" + country + "\": \"leser-" + country + "@example.org\"}");
		loadState();
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		assertTrue(a.launchFeedbackEmailActivity(R.string.networkError, R.string.saveAppIdPopupTitle, R.string.feedbackMailAppIdTemplate));
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("leser-" + country + "@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("App-ID sichern", mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		// The template's one placeholder is filled with the full app version.
		assertEquals("App-ID: " + App.get().getAppVersionFull(), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	// a toast dialog closes itself after its time, also when a second one overlaps it
	@Test
	public void toastDialogsCloseThemselves()
	{
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		// The first toast's time is shorter than the second's, so it closes while the second is
		// still up.
		AlertDialog first = a.showToastDialog(0, R.string.networkErrorTryAgain, 50);
		AlertDialog second = a.showToastDialog(0, R.string.app_loading, 400);
		assertTrue(first.isShowing() && second.isShowing());
		Host.waitFor("both toasts closed", () -> !first.isShowing() && !second.isShowing());
	}

	// a URL opens in the browser
	@Test
	public void openUrlInBrowser()
	{
		P4PActivity a = Robolectric.buildActivity(P4PActivity.class).setup().get();
		a.openUrlInBrowser("https://www.example.org/impressum");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.example.org/impressum", intent.getDataString());
	}

	/** a screen that notes the state its init hook gets */
	public static class InitWatcher extends P4PActivity
	{
		AppState mInitState;

		@Override
		public void onApplicationInitDone(AppState state)
		{
			// Set on the main thread when init ends; the test polls it.
			mInitState = state;
		}
	}

	// the app's init hands its state to the current screen's hook
	@Test
	public void appInitReachesTheCurrentScreen()
	{
		// Started before the init, so the hook must reach a screen that is already current when
		// the state arrives.
		InitWatcher watcher = Robolectric.buildActivity(InitWatcher.class).setup().get();
		AppState state = loadState();
		Host.waitFor("the hook", () -> watcher.mInitState != null);
		assertSame(state, watcher.mInitState);
		assertNotNull(state.getMainJSON());
	}
}
