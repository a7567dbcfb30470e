/*
 * Starts the app on edited copies of the sample data and checks the region model's links between
 * supplements and editions, the buy dialog, free issues, purchases restored at init, the deletion
 * of old downloads and the unregistering of the App-ID. Each test passes pairs of text and
 * replacement for main.json to the private start, which also starts the server that tearDown
 * stops. Tests that rerun App.initApp(true) register a listener through events before that call
 * and wait for the event the init posts, so the event cannot be missed.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DH app's models: a free issue readable without a purchase, supplements readable with their day's edition,
 * purchases restored at start, old issues deleted at start, the App-ID unregistered.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionAndAccessTest {
    private ContentServer mServer;

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    /** the sample data with main.json changed (pairs of text and replacement), the app started on it */
    private MainActivity start(String... replacements) throws Exception {
        // Each call makes its own copy, and the edit must happen before the server starts and the
        // app loads.
        File data = Host.copySampleData();
        Host.editMainJson(data, replacements);
        mServer = Host.startServer(data);
        return KioskTest.start();
    }

    private static PdfDocument doc(int id) {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    private static List<String> events(String name) {
        final List<String> events = new ArrayList<>();
        // The listener appends the event's name; tests only check that the list is no longer
        // empty.
        EV.register(name, (ev, data) -> events.add(ev));
        return events;
    }

    @Test
    public void aSupplementIsReadableWithItsDaysEditionAndBoughtThroughIt() throws Exception {
        // Adds group 4 of type beilage and document 401 in it, released on 2026-12-08, the day of
        // the issue the Kiosk shows, so the model pairs 401 with 102.
        MainActivity activity = start("\"groups\": [", "\"groups\": [{\"id\": 4, \"name\": \"Harke Extra\", \"type\": \"beilage\"},",
                "\"documents\": [", "\"documents\": [{\"id\": 401, \"groupId\": 4, \"releaseDate\": \"2026-12-08\", \"type\": \"pdf\"},");
        BaseRegionModel regions = BaseApp.get().regionModel();
        assertEquals(Arrays.asList(doc(401)), regions.getBeilagenDocs(doc(102)));
        assertEquals(Arrays.asList(doc(102)), regions.getParentDocs(doc(401)));
        assertFalse(App.get().abo().hasDocAccess(doc(401)));
        activity.onDocumentClicked(doc(401), -1, null);
        Host.waitFor("the buy dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("buy") != null);
        Button single = activity.getSupportFragmentManager().findFragmentByTag("buy").requireView().findViewById(R.id.buy_singleIssueButton);
        // The button stays disabled until the edition's price has loaded.
        Host.waitFor("the edition's price", single::isEnabled);
        assertEquals("Einzelausgabe 1,49 €", single.getText().toString());
        // Buying the edition, issue 102, with purchase token t1 also unlocks its supplement 401.
        App.get().finalizePurchaseSuccess(new PurchaseTag(doc(102).getSinglePurchaseProduct(), doc(102), null), "t1", false);
        assertTrue(App.get().abo().hasDocAccess(doc(401)));
    }

    @Test
    public void aFreeIssueShowsNoBuyButtonDownloadsAtTheFirstTapAndOpensAtTheNext() throws Exception {
        // Replaces issue 102's productId entry with freeIssue true; hasDocAccess stays false, yet
        // no buy button is shown.
        MainActivity activity = start("\"productId\": \"dh.issue.102\"", "\"freeIssue\": true");
        assertFalse(App.get().abo().hasDocAccess(doc(102)));
        assertEquals(View.GONE, activity.findViewById(R.id.item_buyButton).getVisibility());
        activity.findViewById(R.id.item_cover).performClick();
        // Waits until downloads are idle and the zip dir reports status 3, the status this test
        // waits for before tapping again.
        Host.waitFor("the download", () -> Host.downloadsIdle() && App.get().getZipDirForDoc(doc(102)).getStatus() == 3);
        activity.findViewById(R.id.item_cover).performClick();
        // The second tap opens the reader instead of downloading again.
        assertEquals(MOLPdfReaderActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidPurchaseIsRestoredAtTheNextStart() throws Exception {
        start();
        PayLib.get().setAnswerPaid(true);
        PayLib.get().purchase(null, new SkuItem("dh.issue.101", "1,49 €", null), null, null);
        // The purchase alone does not unlock issue 101; access only comes when initApp restores
        // the purchase.
        assertFalse(App.get().abo().hasDocAccess(doc(101)));
        List<String> events = events("evAppInitDone");
        App.get().initApp(true);
        Host.waitFor("the init", () -> !events.isEmpty());
        assertTrue(App.get().abo().hasDocAccess(doc(101)));
        // Issue 100 was never bought and stays locked.
        assertFalse(App.get().abo().hasDocAccess(doc(100)));
    }

    @Test
    public void issuesReleasedMoreThan30DaysAgoAreDeletedAtStart() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The L makes the product long: 40 * 24 * 3600 * 1000 = 3,456,000,000 exceeds the int
        // limit of 2,147,483,647. Forty days lies past the 30-day limit asserted below.
        String old = day.format(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        // The document released on 2026-12-05 gets the old date; the test expects it, issue 100,
        // to be deleted and 102 kept.
        start("\"releaseDate\": \"2026-12-05\"", "\"releaseDate\": \"" + old + "\"");
        App.get().downloadDoc(doc(100));
        App.get().downloadDoc(doc(102));
        Host.waitFor("the downloads", () -> Host.downloadsIdle() && App.get().getZipDirForDoc(doc(102)).getStatus() == 3);
        List<String> events = events("evOldIssuesAutoDeleteTaskDone");
        App.get().initApp(true);
        Host.waitFor("the auto-delete", () -> !events.isEmpty());
        // Status 0 after the deletion, while the kept issue still reports 3.
        assertEquals(0, App.get().getZipDirForDoc(doc(100)).getStatus());
        assertEquals(Arrays.asList(3, 30), Arrays.asList(App.get().getZipDirForDoc(doc(102)).getStatus(), App.DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS));
    }

    @Test
    public void theAppIdIsUnregisteredAtTheServerAndTheAppInitsAgain() throws Exception {
        start();
        // The PUT of "{}" first creates a record under the app id, so the final GET can show it
        // removed with 404.
        String cloud = mServer.getBaseUrl() + "cloud/" + com.obnomex.p4p.Settings.get().getAppId();
        OkHttpClient http = new OkHttpClient();
        http.newCall(new Request.Builder().url(cloud).put(RequestBody.create("{}", MediaType.get("application/json"))).build()).execute().close();
        List<String> events = events("evAppInitDone");
        BaseApp.get().appIdGetOldIdFromUserOrUnregister("old-id");
        // The status code is 3 right after the call, before the new init ends with STATUS_LOADED.
        assertEquals(3, App.get().getState().getStatusCode());
        Host.waitFor("the new init", () -> !events.isEmpty());
        assertEquals(AppState.STATUS_LOADED, App.get().getState().getStatusCode());
        assertEquals(404, http.newCall(new Request.Builder().url(cloud).build()).execute().code());
    }
}
