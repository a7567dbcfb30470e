/*
 * Robolectric tests that drive the PDF test activity's archive grid against a local content server
 * serving a temporary copy of the sample data. setUp copies the data, starts the server (which
 * resets the framework's statics and writes the server's URL into the app's preferences), then
 * registers the plain Activity class as the reader, so reader intents can be checked by their
 * component. The helpers build the activity, pump the main looper until the grid has its six
 * cells, tap cells and wait until the download pool is idle. Each test then checks what the
 * screen, the started intents, the dialogs or the issue's folder show.
 */
package com.obnomex.pdftest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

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
 * The PDF test program from its start: the archive grid filled from the content server stand-in, downloads, opening
 * an issue in the registered reader, the zoom-flags dialog, deleting, and the outcomes of the app's init.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTestProgramTest
{
	/**
	 * The folder the server serves; tests change files in it, such as an issue's modification time
	 * or main.json, to change what the server reports.
	 */
	private File mData;
	private ContentServer mServer;
	/**
	 * Kept so a test can take the activity through pause, stop and destroy itself.
	 */
	private ActivityController<PdfTestActivity> mController;
	private PdfTestActivity mActivity;
	private GridView mGrid;

	@Before
	public void setUp() throws Exception
	{
		// The data is copied before the server starts because the server serves from this copy.
		mData = Host.copySampleData();
		mServer = Host.startServer(mData);
		// Registers Activity as the reader class, so an opened issue shows up as an intent for
		// android.app.Activity.
		new PdfReader.Initializer(App.get(), Activity.class).init();
	}

	@After
	public void tearDown()
	{
		// Null when a test has already stopped the server itself; stopServer first waits for
		// running downloads and cover loads, then stops the server.
		if (mServer != null)
			Host.stopServer(mServer);
	}

	private void start()
	{
		mController = Robolectric.buildActivity(PdfTestActivity.class).setup();
		mActivity = mController.get();
		// The grid exists right after setup, but its adapter is filled later by background work,
		// so callers must wait for it.
		mGrid = mActivity.findViewById(R.id.archGridView);
	}

	private void startAndWaitForGrid()
	{
		start();
		// Six is the number of issues in the sample data; getChildAt indexes only laid-out
		// children, so positions are valid only once all six are present.
		Host.waitFor("the archive grid", () -> mGrid.getAdapter() != null && mGrid.getChildCount() == 6);
	}

	/** the cell of an issue: the cells are sorted newest first (102, 101, 201, 100, 103, 501) */
	private View cell(int position)
	{
		return mGrid.getChildAt(position);
	}

	private boolean visible(int position, int id)
	{
		return cell(position).findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int position)
	{
		// The item id passed is simply the position; the wait lets the grid rebind its cells after
		// the click before a test reads them.
		mGrid.performItemClick(cell(position), position, position);
		Host.waitFor("the grid to redraw", () -> mGrid.getChildCount() == 6);
	}

	private PdfDocument doc(int id)
	{
		// Reads the current app state on every call, so after a refresh it returns the reloaded
		// document, not a stale one.
		return App.get().getState().getPdfPlaces().findDocumentById(id);
	}

	private void download(int position, int docId)
	{
		tap(position);
		ZipDir zipDir = App.get().getZipDirForDoc(doc(docId));
		// downloadsIdle needs both no active task and an empty queue in the download pool, so work
		// that runs after the status changes has also ended.
		Host.waitFor("the download of " + docId, () -> zipDir.getStatus() == 3 && Host.downloadsIdle());
	}

	/** a dialog button, as a person taps it (the dialog handles it through the main looper) */
	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		// performClick only posts the dialog's handling to the main looper; idling it makes the
		// effect visible when this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void refresh()
	{
		// Clearing the adapter first keeps the wait below false until refreshContent installs a
		// new one; otherwise it would pass at once on the old grid.
		mGrid.setAdapter(null);
		((PdfTestArchivFragment) mActivity.getSupportFragmentManager().getFragments().get(0)).refreshContent(null);
		Host.waitFor("the reloaded grid", () -> mGrid.getAdapter() != null && mGrid.getChildCount() == 6);
	}

	@Test
	public void gridShowsEveryIssueWithItsCoverDetailsAndNewLabel()
	{
		startAndWaitForGrid();
		assertEquals("Die Harke\n08.12.2026 / 0.0 MB", ((TextView) cell(0).findViewById(R.id.archItemDetailsTextView)).getText().toString());
		// Only the first line of the details text holds the title; the second holds the date and
		// size.
		assertEquals("Die Harke Sonntag", ((TextView) cell(2).findViewById(R.id.archItemDetailsTextView)).getText().toString().split("\n")[0]);
		assertTrue(visible(0, R.id.archItemNewLabel));
		assertFalse(visible(0, R.id.archItemUpdateLabel));
		ImageView cover = cell(1).findViewById(R.id.archItemCoverImageView);
		// Covers load in the background, so the test waits for a real bitmap before checking its
		// width of 120.
		Host.waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
		assertEquals(120, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tapDownloadsAnIssueThenATapOpensItInTheReader() throws Exception
	{
		startAndWaitForGrid();
		download(1, 101);
		Host.waitFor("the cell to show the issue on the device", () -> !visible(1, R.id.archItemNewLabel));
		assertFalse(visible(1, R.id.archItemProgressText));
		// Names are sorted because listFiles gives no order.
		assertArrayEquals(new String[] { ".complete", "101.pdf" }, sortedNames(App.get().getZipDirForDoc(doc(101))));

		tap(1);
		// Takes the intent the shadow recorded for the tap on a downloaded issue.
		Intent reader = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Activity.class.getName(), reader.getComponent().getClassName());
		assertEquals(new File(App.get().getZipDirForDoc(doc(101)).getDir(), "101.pdf").getAbsolutePath(), reader.getStringExtra("PDF_PATH"));
		assertEquals("Die Harke 07.12.2026", reader.getStringExtra("PDF_TITLE"));
		assertEquals(101, reader.getIntExtra("PDF_ISSUE_ID", -1));
		assertEquals(1, reader.getIntExtra("PDF_GROUP_ID", -1));
		assertTrue(reader.getStringExtra("PDF_BOOKMARKS_PREFFIX").startsWith("g1_d101_"));
		assertFalse(reader.getBooleanExtra("PDF_PORTRAIT_50_ZOOM", true));
		assertFalse(reader.hasExtra("PDF_PREVIEW_MAX_PAGES"));
	}

	private static String[] sortedNames(ZipDir zipDir)
	{
		// Sorting after copying makes the comparison independent of the directory's listing order.
		String[] names = new String[zipDir.listFiles().length];
		for (int i = 0; i < names.length; i++)
			names[i] = zipDir.listFiles()[i].getName();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void anInterruptedDownloadIsResumed() throws Exception
	{
		startAndWaitForGrid();
		byte[] zip = Files.readAllBytes(new File(mData, "issues/102.zip").toPath());
		ZipDir zipDir = App.get().getZipDirForDoc(doc(102));
		// A .part file beside the issue's folder, holding the first half of the zip, stands for a
		// download that was cut off.
		File part = new File(zipDir.getDir().getParentFile(), "102.zip.part");
		part.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(part))
		{
			out.write(zip, 0, zip.length / 2);
		}
		// With only the partial file present the folder reports status 1, not 3.
		assertEquals(1, zipDir.getStatus());
		// the cell's bind resumes it
		mGrid.invalidateViews();
		Host.waitFor("the resumed download", () -> zipDir.getStatus() == 3 && Host.downloadsIdle());
		assertTrue(new File(zipDir.getDir(), "102.pdf").length() > 0);
		// The resumed download consumed the partial file, so it is gone.
		assertFalse(part.exists());
	}

	@Test
	public void anIssueUpdatedOnTheServerIsMarkedAndATapDownloadsItAgain() throws Exception
	{
		startAndWaitForGrid();
		download(0, 102);
		File zip = new File(mData, "issues/102.zip");
		// Moves the zip's modification time one hour (3,600,000 ms) later, so the server reports a
		// newer issue than the one on the device.
		assertTrue(zip.setLastModified(zip.lastModified() + 3600_000));
		refresh();
		assertTrue(visible(0, R.id.archItemUpdateLabel));
		// Recorded before the new download; the later check shows the download keeps this value.
		long oldUpdate = doc(102).getPdfUpdate().getTime();

		tap(0);
		Host.waitFor("the new download", () -> App.get().getZipDirForDoc(doc(102)).getStatus() == 3 && Host.downloadsIdle());
		refresh();
		assertFalse(visible(0, R.id.archItemUpdateLabel));
		assertEquals(oldUpdate, doc(102).getPdfUpdate().getTime());
		// The tap on an issue marked as updated downloads it again instead of opening the reader.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void longPressOnADownloadedIssueAsksTheZoomFlagsThenOpens()
	{
		startAndWaitForGrid();
		// not on the device: no dialog
		assertFalse(mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, cell(2), 2, 2));
		download(2, 201);
		// Once the issue is on the device the long press is handled and shows the zoom-flags
		// dialog.
		assertTrue(mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, cell(2), 2, 2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView options = dialog.getListView();
		assertEquals("pdfPortrait50zoom", options.getAdapter().getItem(0));
		assertEquals("pdfLandscape50zoom", options.getAdapter().getItem(1));
		// Picks only the second option, landscape, so portrait stays off in the intent.
		options.performItemClick(options.getChildAt(1), 1, 1);
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		Intent reader = shadowOf(mActivity).getNextStartedActivity();
		assertFalse(reader.getBooleanExtra("PDF_PORTRAIT_50_ZOOM", true));
		assertTrue(reader.getBooleanExtra("PDF_LANDSCAPE_50_ZOOM", false));
		assertEquals("Die Harke Sonntag 06.12.2026", reader.getStringExtra("PDF_TITLE"));
	}

	@Test
	public void editSelectAndConfirmDeletesTheSelectedIssues()
	{
		startAndWaitForGrid();
		download(0, 102);
		download(1, 101);
		// Enters edit mode, which shows the confirm button, disabled until an issue is selected.
		mActivity.findViewById(R.id.archEditBtn).performClick();
		View confirm = mActivity.findViewById(R.id.archEditConfirmBtn);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		assertFalse(confirm.isEnabled());
		// an issue not on the device cannot be selected
		tap(2);
		assertFalse(confirm.isEnabled());
		// Selecting a downloaded issue enables the confirm button and the cell's delete mark.
		tap(0);
		assertTrue(confirm.isEnabled());
		assertTrue(cell(0).findViewById(R.id.archItemDelMarkImageView).isEnabled());
		confirm.performClick();
		// Confirms the question dialog; the dialog that follows is the progress dialog, captured
		// to wait for its end.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();

		Host.waitFor("the delete", () -> App.get().getZipDirForDoc(doc(102)).getStatus() == 0 && !progress.isShowing());
		Host.waitFor("the reloaded grid", () -> mGrid.getChildCount() == 6);
		assertTrue(visible(0, R.id.archItemNewLabel));
		// The unselected issue 101 keeps its status of 3.
		assertEquals(3, App.get().getZipDirForDoc(doc(101)).getStatus());
		// After the delete, edit mode ends: confirm hidden, edit button back.
		assertEquals(View.GONE, confirm.getVisibility());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.archEditBtn).getVisibility());
	}

	@Test
	public void aTooOldAppVersionGetsTheForcedUpdateDialogWithTheStoreLink() throws Exception
	{
		// Raises the minimum app version in main.json before the activity starts, so the init
		// finds this app too old.
		Host.editMainJson(mData, "\"androidMinVersion\": \"3.0.0\"", "\"androidMinVersion\": \"9.0.0\"");
		start();
		Host.waitFor("the init", () -> App.get().getState() != null);
		assertEquals(AppState.STATUS_FORCED_UPDATE, App.get().getState().getStatusCode());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Eine neue Version der Harke-App"));
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=de.die.harke.mobil", shadowOf(mActivity).getNextStartedActivity().getDataString());
		assertTrue(mActivity.isFinishing());
		// The grid never receives an adapter when the init ends in the forced update.
		assertNull(mGrid.getAdapter());
	}

	@Test
	public void withoutServerTheCacheServesOrTheProgramEndsWithAnError()
	{
		startAndWaitForGrid();
		mServer.stop();
		// Nulled so tearDown does not stop the server a second time.
		mServer = null;
		refresh();
		// With the server gone, the refresh still succeeds from the cache.
		assertEquals(AppState.STATUS_LOADED_FROM_CACHE, App.get().getState().getStatusCode());

		// no cache: a loading error, or a network error without network
		File cacheDir = Environment.isExternalStorageEmulated() ? App.get().getCacheDir() : App.get().getExternalCacheDir();
		// Deletes every cached file so the next init has nothing to fall back on; each delete must
		// succeed.
		for (File f : new File(cacheDir, "tmgs").listFiles())
			assertTrue(f.delete());
		App.get().getState().invalidate();
		// Drops the loaded state and runs the init again, which now fails to load.
		App.get().initApp(false);
		Host.waitFor("the init", () -> App.get().getState().getStatusCode() == AppState.STATUS_LOADING_ERROR);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.appLoadingError), shadowOf(error).getMessage().toString());
		click(error, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(mActivity.isFinishing());

		// Removes the active network, so the next start reports a network error instead.
		shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		Host.waitFor("the init", () -> App.get().getState().getStatusCode() == AppState.STATUS_NETWORK_ERROR
				&& ShadowAlertDialog.getLatestAlertDialog() != error);
		AlertDialog networkError = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.networkError), shadowOf(networkError).getMessage().toString());
		click(networkError, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(mActivity.isFinishing());
		// The state object survives the error; only its status code changes.
		assertNotNull(App.get().getState());
	}

	@Test
	public void aDownloadGoingOnAfterTheArchiveIsLeftStillEnds()
	{
		startAndWaitForGrid();
		tap(1);
		ZipDir zipDir = App.get().getZipDirForDoc(doc(101));
		// The cell's view holder is taken before the activity is destroyed, so it can still be
		// called afterwards.
		PdfTestArchivFragment.ArchiveItemViewHolder cell = (PdfTestArchivFragment.ArchiveItemViewHolder) cell(1).getTag();
		mController.pause().stop().destroy();
		// A progress report reaches the cell after its activity is gone; the test passes only if
		// the download still ends.
		cell.onZipDownloadProgressUpdate(zipDir.download(true), 1, 2);
		Host.waitFor("the download of 101", () -> zipDir.getStatus() == 3 && Host.downloadsIdle());
	}
}
