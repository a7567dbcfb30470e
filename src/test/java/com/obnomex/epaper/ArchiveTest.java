/*
 * Robolectric tests of the archive screen, driven through the main activity's menu against a local
 * content server that serves a fresh copy of the sample data. The helpers open the archive at a
 * menu entry, read the list's issue ids from its adapter, wait until a row is bound, start
 * downloads and fetch the newest dialog. Each test starts the kiosk, clicks views as a user would
 * and then checks views, stored preferences, started intents, toasts and the status of each
 * issue's ZipDir.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.weekli.weekliwebwidgets.services.WISBrochureService;
import de.weekli.weekliwebwidgets.services.WISDefinitions.ProductType;
import de.weekli.weekliwebwidgets.services.WISPublicationService;
import de.weekli.weekliwebwidgets.services.WISWeekliService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The archive from the DH app's menu: sections, the issue list and its filters (stored on request), a tap on an issue,
 * deleting in edit mode, the Merkzettel, the Weekli documents saved offline, and the state across re-creation.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    private ContentServer mServer;
    /**
     * The copied data folder is kept so that a test can edit what the server serves before the
     * kiosk starts.
     */
    private File mData;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own copy, so files one test changes or deletes do not reach the next.
        mServer = Host.startServer(mData = Host.copySampleData());
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    /**
     * Pending fragment transactions are run at once so that the fragment is added before the wait
     * begins. Calling this again with another menu entry returns whichever archive fragment is now
     * shown, which the first test uses to switch sections.
     */
    private static ArchiveFragment open(MainActivity activity, int menuEntry) {
        activity.findViewById(R.id.main_menuButton).performClick();
        activity.findViewById(menuEntry).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Host.waitFor("the archive", () -> activity.getCurrentFullscreenFragment() instanceof ArchiveFragment);
        return (ArchiveFragment) activity.getCurrentFullscreenFragment();
    }

    private static RecyclerView list(ArchiveFragment archive) {
        return archive.requireView().findViewById(R.id.archive_archiveRecyclerView);
    }

    /** the issue ids of the list, in its order */
    private static List<Long> ids(ArchiveFragment archive) {
        // Ids come from the adapter, not from bound views, so rows that are off screen count as
        // well.
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list(archive).getAdapter().getItemCount(); i++)
            ids.add(list(archive).getAdapter().getItemId(i));
        return ids;
    }

    private static View item(ArchiveFragment archive, int position) {
        // A RecyclerView binds its rows only after layout, so the row at this adapter position may
        // not exist yet; the wait covers that.
        Host.waitFor("the list's items", () -> list(archive).findViewHolderForAdapterPosition(position) != null);
        return list(archive).findViewHolderForAdapterPosition(position).itemView;
    }

    private static PdfDocument doc(int id) {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    private static void download(int... ids) {
        for (int id : ids)
            App.get().downloadDoc(doc(id));
        // Only the last id's status is awaited; the earlier ids rely on the download host being
        // idle.
        Host.waitFor("the downloads", () -> Host.downloadsIdle() && App.get().getZipDirForDoc(doc(ids[ids.length - 1])).getStatus() == 3);
    }

    private static AlertDialog dialog() {
        // Throws ClassCastException if the newest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theMenuOpensTheArchiveAtASectionAndTheTabsSwitch() throws Exception {
        MainActivity activity = KioskTest.start();
        ArchiveFragment archive = open(activity, R.id.menu_archiveButton);
        assertTrue(archive.requireView().findViewById(R.id.archive_issuesButton).isActivated());
        // The issue list keeps the order 102, 101, 100, 103, not the order of the ids.
        assertEquals(Arrays.asList(102L, 101L, 100L, 103L), ids(archive));
        archive = open(activity, R.id.menu_merkzettelButton);
        assertTrue(archive.requireView().findViewById(R.id.archive_merkzettelButton).isActivated());
        // The Merkzettel entry hides the issue list; the supplements tab shows it again, with that
        // section's empty text.
        assertEquals(View.GONE, list(archive).getVisibility());
        archive.requireView().findViewById(R.id.archive_supplementsButton).performClick();
        assertEquals(View.VISIBLE, list(archive).getVisibility());
        assertEquals(activity.getString(R.string.archive_empty_prospekte),
                ((TextView) archive.requireView().findViewById(R.id.archive_emptyLayout_infoText)).getText().toString());
    }

    @Test
    public void theOptionFilterIsStoredOnRequestAndComesBack() throws Exception {
        MainActivity activity = KioskTest.start();
        ArchiveFragment archive = open(activity, R.id.menu_archiveButton);
        archive.requireView().findViewById(R.id.tmgsFilterBtnOptions).performClick();
        // The options list's third item picks the filter for downloaded issues; the message that
        // follows asks whether to store it.
        shadowOf(dialog()).clickOnItem(2); // downloaded issues
        assertEquals(activity.getString(R.string.storeFilter_popupMsg), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Nothing is downloaded yet, so the filtered list is empty and the empty layout shows.
        assertEquals(new ArrayList<Long>(), ids(archive));
        assertEquals(View.VISIBLE, archive.requireView().findViewById(R.id.archive_emptyLayout).getVisibility());

        download(101);
        activity.hideFullscreenFragment();
        archive = open(activity, R.id.menu_archiveButton);
        // After 101 is downloaded and the archive is reopened, the stored filter still applies and
        // its preference names it.
        assertEquals(Arrays.asList(101L), ids(archive));
        assertTrue(App.getPreferences().getString("prefStoreFilterZeitung", "").contains("DOWNLOADED_ISSUES"));
    }

    @Test
    public void aTapOnAnIssueOffersToBuyIt() throws Exception {
        MainActivity activity = KioskTest.start();
        ArchiveFragment archive = open(activity, R.id.menu_archiveButton);
        // Position 1 holds issue 101, given the order checked above; with no purchase the tap
        // opens the "buy" dialog for it.
        item(archive, 1).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        BuyDialogFragment buy = (BuyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buy");
        assertEquals(101, buy.requireArguments().getInt(BuyDialogFragment.EXTRA_ISSUE_ID));
    }

    @Test
    public void anIssueDownloadedFromTheArchiveShowsItsSizeWhenTheDownloadEnds() throws Exception {
        MainActivity activity = KioskTest.start();
        // The purchase is finished first, so the tap is expected to end without a buy dialog left
        // open and with the download done.
        App.get().finalizePurchaseSuccess(new PurchaseTag(doc(101).getSinglePurchaseProduct(), doc(101), null), "t1", true);
        ArchiveFragment archive = open(activity, R.id.menu_archiveButton);
        assertEquals(View.GONE, item(archive, 1).findViewById(R.id.item_downloadedSize).getVisibility());
        item(archive, 1).performClick();
        Host.waitFor("the download", () -> Host.downloadsIdle() && activity.getSupportFragmentManager().findFragmentByTag("buy") == null);
        assertEquals(View.VISIBLE, item(archive, 1).findViewById(R.id.item_downloadedSize).getVisibility());
    }

    @Test
    public void editModeDeletesTheMarkedDownloadedIssues() throws Exception {
        MainActivity activity = KioskTest.start();
        // Positions 1 and 2 hold 101 and 100; only 101 is on the device.
        download(101, 102);
        ArchiveFragment archive = open(activity, R.id.menu_archiveButton);
        archive.requireView().findViewById(R.id.archive_editButton).performClick();
        item(archive, 1).performClick(); // 101
        // The tap on 100 marks nothing, because its checkbox is invisible.
        item(archive, 2).performClick(); // 100 is not on the device: not marked
        assertTrue(item(archive, 1).findViewById(R.id.issue_deleteCheckbox).isActivated());
        assertEquals(View.INVISIBLE, item(archive, 2).findViewById(R.id.issue_deleteCheckbox).getVisibility());
        archive.requireView().findViewById(R.id.archive_editDoneButton).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, only 101 goes back to status 0 and edit mode ends; 102, never marked,
        // keeps status 3.
        Host.waitFor("the delete", () -> App.get().getZipDirForDoc(doc(101)).getStatus() == 0 && !archive.isEditMode());
        assertEquals(3, App.get().getZipDirForDoc(doc(102)).getStatus());
    }

    @Test
    public void theMerkzettelListsAPinnedPageAndATapOpensIt() throws Exception {
        MainActivity activity = KioskTest.start();
        App.get().finalizePurchaseSuccess(new PurchaseTag(doc(101).getSinglePurchaseProduct(), doc(101), null), "t1", true);
        download(101);
        // The title reads page 3, while the reader's start index asserted below is 2, the last
        // value passed to setBookmark.
        CloudBookmarksManager.get().setBookmark(101, 1, doc(101).getReleaseDateFull(), 2);
        ArchiveFragment archive = open(activity, R.id.menu_merkzettelButton);
        RecyclerView bookmarks = archive.requireView().findViewById(R.id.bookmarks_recyclerView);
        Host.waitFor("the Merkzettel", () -> bookmarks.findViewHolderForAdapterPosition(0) != null);
        View pinned = bookmarks.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Die Harke 07.12.2026, Seite 3", ((TextView) pinned.findViewById(R.id.bookmarks_item_title)).getText().toString());
        pinned.performClick();
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, reader.getIntExtra("PDF_START_RAW_PAGE_IDX", -1));
    }

    @Test
    public void sectionAndEditModeSurviveRecreation() throws Exception {
        KioskTest.start();
        // The kiosk is started first, then a separate activity is built through a controller so
        // that recreate() can be driven on it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ArchiveFragment archive = open(controller.get(), R.id.menu_merkzettelButton);
        archive.requireView().findViewById(R.id.archive_editButton).performClick();
        // The rebuilt activity must bring back the archive with the Merkzettel section and edit
        // mode as they were.
        controller.recreate();
        Host.waitFor("the archive", () -> controller.get().getCurrentFullscreenFragment() instanceof ArchiveFragment);
        ArchiveFragment restored = (ArchiveFragment) controller.get().getCurrentFullscreenFragment();
        assertTrue(restored.isMerzettelDisplayed());
        assertTrue(restored.isEditMode());
        assertNotNull(restored.requireView());
    }

    @Test
    public void weekliDocumentsSavedOfflineAreListedOpenedAndDeleted() throws Exception {
        MainActivity activity = KioskTest.start();
        // One brochure with id 10 and one publication with id 20 are saved offline before the
        // archive opens.
        WISWeekliService.saveOffline(activity, ProductType.WISProductTypeBrochure, 10);
        WISWeekliService.saveOffline(activity, ProductType.WISProductTypePublication, 20);
        ArchiveFragment archive = open(activity, R.id.menu_archiveButton);
        archive.requireView().findViewById(R.id.archive_supplementsButton).performClick();
        View brochure = item(archive, 0);
        assertEquals("Wochenangebote Markt Nienburg", ((TextView) brochure.findViewById(R.id.item_region)).getText().toString());
        // The date row shows a range, checked only on its day and month parts.
        assertTrue(((TextView) brochure.findViewById(R.id.item_date)).getText().toString().matches(".*07\\.12\\. bis .*12\\.12\\."));
        brochure.performClick();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The viewer intent carries the brochure id and the product type's value under their extra
        // keys.
        assertEquals(Arrays.asList(10, ProductType.WISProductTypeBrochure.getValue()),
                Arrays.asList(viewer.getIntExtra("brochureIdTag", 0), viewer.getIntExtra("productTypeTag", 0)));
        // The viewer activity is built from that intent to check it shows the same title.
        WeekliOfflineViewerActivity page = Robolectric.buildActivity(WeekliOfflineViewerActivity.class, viewer).setup().get();
        assertEquals("Wochenangebote Markt Nienburg", ((TextView) page.findViewById(R.id.weekliViewer_title)).getText().toString());

        // Select-all in the beilage tab deletes only the saved publication: the toast counts one,
        // and the brochure stays.
        archive.requireView().findViewById(R.id.archive_beilageButton).performClick();
        archive.requireView().findViewById(R.id.archive_editButton_centered).performClick();
        archive.requireView().findViewById(R.id.archive_editSelectAllButton).performClick();
        archive.requireView().findViewById(R.id.archive_editDoneButton).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the delete", () -> !archive.isEditMode());
        assertEquals("1 Ausgabe gelöscht", ShadowToast.getTextOfLatestToast());
        assertTrue(WISPublicationService.getInstance().offlineDocuments(activity).isEmpty());
        assertEquals(1, WISBrochureService.getInstance().offlineDocuments(activity).size());
    }

    @Test
    public void twoIssuesOfOneDayKeepTheOrderOfTheServersList() throws Exception {
        // Editing the served JSON gives two issues the same day; the list must still show the
        // server's order, as in the first test.
        Host.editMainJson(mData, "\"2026-12-07\"", "\"2026-12-08\"");
        ArchiveFragment archive = open(KioskTest.start(), R.id.menu_archiveButton);
        assertEquals(Arrays.asList(102L, 101L, 100L, 103L), ids(archive));
    }
}
