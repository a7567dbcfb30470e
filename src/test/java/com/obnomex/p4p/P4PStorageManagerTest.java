/*
 * Exercises P4PStorageManager under Robolectric on a device with two storages: the app's external
 * files folder and a folder added as an SD card, both sized through ShadowStatFs. setUp clears the
 * manager's static singleton, migration logic and last failover dialog, then mounts everything, so
 * every test starts from the same device. Each test starts a P4PActivity, which runs the storage
 * check, and then reads dialog texts through Host.texts and presses their buttons. change chains
 * the chooser, the question about the old issues and the migration's result dialog. zipDir shows
 * which storage is primary through the folder of issue 100, or null when none is usable.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;
import com.obnomex.util.download.zip.InactiveZipDlManager;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The storage jobs of P4PStorageManager on a P4PActivity: the watchdog at the activity's start, the
 * "storage missing" dialogs, the choose-storage dialog and the change of the primary storage.
 * The device has its internal storage (16 GB, 4 GB free) and an SD card (32 GB, 8 GB free). Robolectric's
 * getExternalFilesDirs reports only the internal one, so a shadow adds the card, a folder made by
 * ShadowEnvironment.addExternalDir.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P4PStorageManagerTest.ShadowSdCard.class)
public class P4PStorageManagerTest
{
	/**
	 * One GiB expressed in StatFs blocks, because registerStats takes block counts: 16 * GB gives
	 * 16 GiB.
	 */
	private static final int GB = (1 << 30) / ShadowStatFs.BLOCK_SIZE;

	@Implements(className = "android.app.ContextImpl")
	public static class ShadowSdCard extends ShadowContextImpl
	{
		/**
		 * Static because Robolectric creates the shadow itself; setUp sets it before any activity
		 * starts.
		 */
		static File sSdCard;

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type)
		{
			// The card comes second, so storage index 1 in getAvailableFileStorages and in the
			// chooser is the card.
			return new File[]{super.getExternalFilesDirs(type)[0], sSdCard};
		}
	}

	private File mMain;
	private File mSd;

	@Before
	public void setUp()
	{
		Host.resetFramework();
		// The manager keeps static state, so without these resets a primary storage, migration or
		// dialog from one test would leak into the next.
		P4PStorageManager.mSingleton = null;
		P4PStorageManager.mMigrationLogic = null;
		P4PStorageManager.setLastShownFailoverDialog(null);
		// The same File is handed to the shadow, registered with StatFs and given a mount state,
		// so all three agree on the card.
		mSd = ShadowSdCard.sSdCard = ShadowEnvironment.addExternalDir("sdcard");
		mMain = App.get().getExternalFilesDir(null);
		// Arguments are path, total, free and available blocks.
		ShadowStatFs.registerStats(mMain, 16 * GB, 4 * GB, 4 * GB);
		ShadowStatFs.registerStats(mSd, 32 * GB, 8 * GB, 8 * GB);
		// Both the global state and the per-folder states are set;
		// missingMainStorageLeavesOnlyClosingTheApp removes only the global one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(mMain, Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(mSd, Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startInitialisesTheZipManagerOnThePrimaryStorageOnce() throws IOException
	{
		ContentServer server = Host.startServer(Host.copySampleData());
		try
		{
			// The state is loaded before the listener exists, so initDone only records what the
			// activity's start posts.
			App.get().initApp(true);
			Host.waitFor("init", () -> App.get().getState() != null);
			List<Object> initDone = listen("evAppInitDone");

			start();
			// Issues go under ".zips" on the internal storage, and no dialog is shown.
			assertEquals(new File(mMain, ".zips/100"), zipDir());
			assertEquals(List.of(App.get().getState()), initDone);
			assertNull(ShadowDialog.getLatestDialog());

			// the next activity finds the manager set up: no new one, no second "init done"
			ZipDlManager manager = ZipDlManager.get();
			// A second activity finds the manager ready: same instance and no second "init done"
			// event.
			start();
			assertSame(manager, ZipDlManager.get());
			assertEquals(1, initDone.size());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void missingMainStorageLeavesOnlyClosingTheApp() throws IOException
	{
		ContentServer server = Host.startServer(Host.copySampleData());
		try
		{
			App.get().initApp(true);
			Host.waitFor("init", () -> App.get().getState() != null);
			List<Object> initDone = listen("evAppInitDone");
			// With the global external state removed, the main storage counts as missing.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

			P4PActivity activity = start();
			// The manager is not replaced by the inactive kind, yet no issue folder can be
			// resolved.
			assertFalse(ZipDlManager.get() instanceof InactiveZipDlManager);
			assertNull(zipDir());
			assertEquals(List.of(App.get().getState()), initDone);

			AlertDialog dialog = P4PStorageManager.getLastShownFailoverDialog();
			assertTrue(dialog.isShowing());
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals("Der Gerätespeicher ist nicht verfügbar. Die App kann nicht verwendet werden.\nApp schließen\n",
					texts(dialog));
			// The positive button is the dialog's only one and closes the activity.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(activity.isFinishing());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void removedCardOffersAnotherStorageAndLeavesItsData()
	{
		// the card, chosen earlier in this run, is taken out
		P4PStorageManager.get().setPrimaryStorage(P4PStorageManager.get().getAvailableFileStorages(false)[1]);
		// Index 1 is the card; it becomes primary and is then removed.
		ShadowEnvironment.setExternalStorageState(mSd, Environment.MEDIA_REMOVED);

		start();
		assertNull(zipDir());
		AlertDialog failover = P4PStorageManager.getLastShownFailoverDialog();
		assertEquals("Der Speicherort der Ausgaben ist nicht verfügbar. Bitte legen Sie die SD-Karte wieder ein oder "
				+ "wählen Sie einen anderen Speicherort.\nSpeicherort ändern\nApp schließen\n", texts(failover));
		// The neutral button is the one that opens the storage chooser.
		failover.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();

		AlertDialog chooser = latestDialog();
		RadioGroup storages = chooser.findViewById(R.id.p4pstorageDialogRadioGroup);
		assertEquals("Interner Speicher ( 16.0 GB total / 4.0 GB free )", option(storages, 0).getText().toString());
		// A removed storage is listed as not mounted and cannot be picked.
		assertEquals("SD-Karte 1 ( NOT MOUNTED )", option(storages, 1).getText().toString());
		assertFalse(option(storages, 1).isEnabled());
		// dataOption 0: the old storage is unreachable, so no question about its issues is asked.
		assertEquals("Speicherort geändert\nNeuer Speicherort: Interner Speicher. Die Ausgaben auf SD-Karte 1 wurden "
				+ "dort belassen.\nOk\n", change(chooser, 0, 0));
		assertEquals(new File(mMain, ".zips/100"), zipDir());
		assertEquals(mMain.getPath(), App.getPreferences().getString(P4PStorageManager.PREF_PRIMARY_STORAGE_PATH, null));
	}

	@Test
	public void cardChosenInAnEarlierRunAndTakenOutIsReplaced()
	{
		// Writing the preference directly acts as a choice from an earlier run; the manager has no
		// name for that storage, so the message shows an empty one.
		App.editPreferences().putString(P4PStorageManager.PREF_PRIMARY_STORAGE_PATH, mSd.getPath()).commit();
		ShadowEnvironment.setExternalStorageState(mSd, Environment.MEDIA_REMOVED);
		start();
		P4PStorageManager.getLastShownFailoverDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("Speicherort geändert\nNeuer Speicherort: Interner Speicher. Die Ausgaben auf  wurden dort belassen."
				+ "\nOk\n", change(latestDialog(), 0, 0));
		assertEquals(new File(mMain, ".zips/100"), zipDir());
	}

	@Test
	public void changingThePrimaryStorageMovesDeletesOrLeavesTheIssues() throws IOException
	{
		P4PActivity activity = start();
		write(new File(mMain, ".zips/100/100.pdf"), 1000);
		write(new File(mMain, ".zips/101/101.pdf"), 3000);

		// the chooser: sizes, the active storage, Apply only on a change
		ShadowStatFs.registerStats(mSd, 32 * GB, 1, 1);
		AlertDialog chooser = openChooser(activity);
		RadioGroup storages = chooser.findViewById(R.id.p4pstorageDialogRadioGroup);
		assertEquals("Interner Speicher ( 16.0 GB total / 4.0 GB free ) - ACTIVE", option(storages, 0).getText().toString());
		assertEquals("SD-Karte 1 ( 32.0 GB total / 4.0 KB free )", option(storages, 1).getText().toString());
		Button apply = chooser.getButton(DialogInterface.BUTTON_POSITIVE);
		// Apply is enabled only while the picked storage differs from the active one.
		assertFalse(apply.isEnabled());
		option(storages, 1).performClick();
		assertTrue(apply.isEnabled());
		option(storages, 0).performClick();
		assertFalse(apply.isEnabled());

		// no room on the card: the internal storage stays primary with its issues
		assertEquals("Fehler\nAuf SD-Karte 1 ist nicht genug Platz für 3.9 KB. Speicherort bleibt Interner Speicher.\nOk\n",
				change(chooser, 1, DialogInterface.BUTTON_POSITIVE));
		assertEquals("Speicherort wechseln\nVorbereitung …\nDatei 0 von 2\nAbbrechen\n",
				texts(shownDialogs("Speicherort wechseln").get(0)));
		assertEquals(3000, new File(mMain, ".zips/101/101.pdf").length());
		assertTrue(P4PStorageManager.get().getMainStorage(false).isPrimary());

		ShadowStatFs.registerStats(mSd, 32 * GB, 8 * GB, 8 * GB);
		// With room again, both files move to the card and the old ".zips" folder is removed.
		assertEquals("Speicherort geändert\nNeuer Speicherort: SD-Karte 1. 2 Dateien (3.9 KB) wurden von Interner Speicher "
				+ "verschoben.\nOk\n", change(openChooser(activity), 1, DialogInterface.BUTTON_POSITIVE));
		assertEquals(3000, new File(mSd, ".zips/101/101.pdf").length());
		assertEquals(1000, new File(mSd, ".zips/100/100.pdf").length());
		assertFalse(new File(mMain, ".zips").exists());
		assertEquals(new File(mSd, ".zips/100"), zipDir());
		// The second progress dialog, already closed, had also reported deleting the old copies.
		Dialog progress = shownDialogs("Speicherort wechseln").get(1);
		assertFalse(progress.isShowing());
		assertTrue(texts(progress).contains("Ausgaben auf Interner Speicher werden gelöscht (3.9 KB) …\n"));

		assertEquals("Speicherort geändert\nNeuer Speicherort: Interner Speicher. Die Ausgaben auf SD-Karte 1 (2 Dateien, "
				+ "3.9 KB) wurden gelöscht.\nOk\n", change(openChooser(activity), 0, DialogInterface.BUTTON_NEGATIVE));
		assertFalse(new File(mSd, ".zips").exists());
		assertEquals(new File(mMain, ".zips/100"), zipDir());

		write(new File(mMain, ".zips/102/102.pdf"), 500);
		assertEquals("Speicherort geändert\nNeuer Speicherort: SD-Karte 1. Die Ausgaben auf Interner Speicher wurden dort "
				+ "belassen.\nOk\n", change(openChooser(activity), 1, DialogInterface.BUTTON_NEUTRAL));
		// Left behind untouched; only the preference now points to the card.
		assertEquals(500, new File(mMain, ".zips/102/102.pdf").length());
		assertEquals(mSd.getPath(), App.getPreferences().getString(P4PStorageManager.PREF_PRIMARY_STORAGE_PATH, null));
	}

	@Test
	public void diskSpaceIsInsufficientBelowTwoAndAHalfTimesThePdf() throws IOException
	{
		ContentServer server = Host.startServer(Host.copySampleData());
		try
		{
			App.get().initApp(true);
			Host.waitFor("init", () -> App.get().getState() != null);
			PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(100);
			// Ceiling of pdfSize * 5 / 2 bytes in blocks, e.g. if that product were 10 blocks plus
			// one byte, blocks would be 11. Exactly that many free blocks is enough; one fewer is
			// not.
			int blocks = (int) ((doc.getPdfSize() * 5 / 2 + ShadowStatFs.BLOCK_SIZE - 1) / ShadowStatFs.BLOCK_SIZE);

			ShadowStatFs.registerStats(mMain, 16 * GB, blocks, blocks);
			assertFalse(P4PStorageManager.get().insufficientDiskSpace(doc));
			ShadowStatFs.registerStats(mMain, 16 * GB, blocks - 1, blocks - 1);
			assertTrue(P4PStorageManager.get().insufficientDiskSpace(doc));
		}
		finally
		{
			server.stop();
		}
	}

	private static P4PActivity start()
	{
		// setup() alone does not run work posted to the main looper, so the storage check and its
		// dialogs are flushed with idle().
		P4PActivity activity = Robolectric.buildActivity(P4PActivity.class).setup().get();
		idle();
		return activity;
	}

	private static AlertDialog openChooser(P4PActivity activity)
	{
		P4PStorageManager.get().showStandardStorageOptionsDialog(activity);
		idle();
		return latestDialog();
	}

	/**
	 * Picks a storage in the chooser, applies, answers the question about the old data (0: none asked) and waits
	 * for the result dialog.
	 * @return the texts of the result dialog
	 */
	private static String change(AlertDialog chooser, int storage, int dataOption)
	{
		// Child order in the radio group follows storage order, so 0 is internal and 1 is the
		// card.
		option(chooser.findViewById(R.id.p4pstorageDialogRadioGroup), storage).performClick();
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The DialogInterface button constants are all non-zero, so 0 can mean that no question is
		// expected.
		if (dataOption != 0)
		{
			assertTrue(texts(latestDialog()).startsWith("Vorhandene Ausgaben\n"));
			latestDialog().getButton(dataOption).performClick();
		}
		// The migration sets its status only when it has finished, after which the latest dialog
		// is its result.
		Host.waitFor("the change of storage", () -> P4PStorageManager.mMigrationLogic.mMigrationStatus != null);
		return texts(latestDialog());
	}

	private static File zipDir()
	{
		// Issue "100" is used only to probe the current primary storage.
		return ZipDlManager.get().getZipDir("100", null).getDir();
	}

	private static List<Object> listen(String event)
	{
		List<Object> posted = new ArrayList<>();
		// The listener stays registered for the whole test, so the returned list keeps filling.
		EV.register(event, (name, data) -> posted.add(data));
		return posted;
	}

	private static RadioButton option(RadioGroup group, int index)
	{
		return (RadioButton) group.getChildAt(index);
	}

	private static AlertDialog latestDialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<Dialog> shownDialogs(String title)
	{
		List<Dialog> dialogs = new ArrayList<>();
		// The shown list includes dialogs already closed, so dialogs are picked by the title on
		// their first text line.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (texts(dialog).startsWith(title + "\n"))
				dialogs.add(dialog);
		}
		return dialogs;
	}

	private static String texts(Dialog dialog)
	{
		return Host.texts(dialog.getWindow().getDecorView());
	}

	private static void write(File file, int size) throws IOException
	{
		file.getParentFile().mkdirs();
		// Zero-filled files of a given size, so a file's length tells which copy of which issue it
		// is.
		Files.write(file.toPath(), new byte[size]);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
