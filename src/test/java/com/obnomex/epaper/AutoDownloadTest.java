/*
 * Robolectric tests of auto-download, run against a fresh sample-data server and a WorkManager in
 * test mode. Its synchronous executor runs work on the calling thread, and work starts only when
 * the test driver marks its constraints as met. Tests flip the menu's switches, send pushes
 * through DirectPushManager, wait for the unique work named "AutoDownloadWorker", and check its
 * network constraint, the notifications posted and each issue's ZipDir.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Auto-download in the DH app: a push through the push service starts the worker once the app has fresh data, which
 * downloads the issues the user may read, newest first, and notifies; the menu's switches; which pushes are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {
    /**
     * The channel that action pushes are sent on; send returns false while the app is not
     * subscribed to it.
     */
    private static final String CHANNEL = "dh_autodownload";
    /**
     * The action names documents 100, 101 and 103 and place 1.
     */
    private static final Map<String, String> ACTION_PUSH = Map.of("action",
            "{\"download\": {\"pdfDocumentIds\": [100, 101, 103], \"pdfPlaceIds\": [1]}}");
    private ContentServer mServer;
    private File mData;

    @Before
    public void setUp() throws Exception {
        mData = Host.copySampleData();
        mServer = Host.startServer(mData);
        // With a synchronous executor, work runs inside the call that meets its constraints, not
        // on a background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    /**
     * Checked exceptions from Future.get are wrapped as IllegalStateException so that this can be
     * called inside lambdas.
     */
    private static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** the auto-download's work that a push queued, waiting for its constraints */
    private static WorkInfo queuedWork() {
        WorkManager manager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits until some work under the unique name is ENQUEUED, then asks again and returns the
        // first such work.
        Host.waitFor("the worker", () -> get(manager.getWorkInfosForUniqueWork("AutoDownloadWorker")).stream()
                .anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED));
        return get(manager.getWorkInfosForUniqueWork("AutoDownloadWorker")).stream()
                .filter(work -> work.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
    }

    /** WorkManager's test driver meets the constraints: the worker runs */
    private static BooleanSupplier run(WorkInfo work) {
        // Meeting every constraint runs the worker; the returned check turns true once its state
        // is SUCCEEDED, for use with Host.waitFor.
        WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication()).setAllConstraintsMet(work.getId());
        return () -> get(WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(work.getId())).getState()
                == WorkInfo.State.SUCCEEDED;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification notification) {
        // Throws NullPointerException if the notification has no text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static PdfDocument doc(int id) {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    /** the menu's switch, as a person taps it */
    private static void tap(MainActivity activity, int id) {
        activity.findViewById(R.id.main_menuButton).performClick();
        activity.findViewById(id).performClick();
    }

    @Test
    public void aPushDownloadsTheIssuesTheUserMayReadNewestFirstWholeOrPageByPageAndNotifies() throws Exception {
        MainActivity activity = KioskTest.start();
        // Issues 101 to 103 are bought; 100 is not, so it must stay off the device.
        for (int id : new int[] { 101, 102, 103 })
            App.get().finalizePurchaseSuccess(new PurchaseTag(doc(id).getSinglePurchaseProduct(), doc(id), null), "t" + id, true);
        // With its zip removed from the served data, the request for 101 fails and it is listed as
        // not loaded.
        assertTrue(new File(mData, "issues/101.zip").delete()); // the server fails it
        tap(activity, R.id.menu_autoDownloadSwitch);
        assertTrue(DirectPushManager.get().send(CHANNEL, ACTION_PUSH));
        WorkInfo work = queuedWork();
        // With the mobile-data switch untouched, the worker waits for an unmetered network; the
        // second test sees CONNECTED once that switch is on.
        assertEquals(NetworkType.UNMETERED, work.getConstraints().getRequiredNetworkType());
        BooleanSupplier ended = run(work);
        // While running, notification 1 shows progress with a maximum of 300 and names the issue
        // being loaded.
        Host.waitFor("the progress", () -> notifications().getNotification(1) != null
                && notifications().getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 300);
        assertTrue(text(notifications().getNotification(1)).matches("Ausgabe vom \\d\\d\\.12\\.2026 wird geladen"));
        Host.waitFor("the worker's end", ended);
        // When the worker ends, the progress notification is gone and notification 2 lists the
        // loaded dates first, then the failed one; it is the only notification left.
        assertNull(notifications().getNotification(1));
        assertEquals("Heruntergeladen: 08.12.2026 und 04.12.2026\nNicht geladen: 07.12.2026", text(notifications().getNotification(2)));
        assertEquals(1, notifications().size()); // the push itself is not shown
        assertEquals(3, App.get().getZipDirForDoc(doc(102)).getStatus());
        // Issue 103 is stored page by page, as four files named by one digit followed by ".pdf".
        assertEquals(4, App.get().getZipDirForDoc(doc(103)).getDir().list((dir, name) -> name.matches("\\d\\.pdf")).length);
        assertEquals(0, App.get().getZipDirForDoc(doc(100)).getStatus()); // no access

        // the next push downloads again only what is not on the device or what the server updated
        assertTrue(new File(mData, "issues/102.zip").setLastModified(System.currentTimeMillis() + 60000));
        assertTrue(DirectPushManager.get().send(CHANNEL, ACTION_PUSH));
        Host.waitFor("the worker's end", run(queuedWork()));
        assertEquals("Heruntergeladen: 08.12.2026\nNicht geladen: 07.12.2026", text(notifications().getNotification(2)));
    }

    @Test
    public void theSwitchesSetTheChannelAndTheNetworkAndPlainPushesAreHiddenForEightHoursAfterAnAction() throws Exception {
        MainActivity activity = KioskTest.start();
        // Before the switch is tapped the app is not subscribed, so the push is refused.
        assertFalse(DirectPushManager.get().send(CHANNEL, ACTION_PUSH)); // auto-download is off at first
        tap(activity, R.id.menu_autoDownloadSwitch);
        tap(activity, R.id.menu_mobileDataSwitch);
        assertTrue(DirectPushManager.get().isSubscribed(CHANNEL));
        DirectPushManager.get().send(CHANNEL, ACTION_PUSH);
        assertEquals(NetworkType.CONNECTED, queuedWork().getConstraints().getRequiredNetworkType());

        DirectPushManager.get().send(null, Map.of("message", "Die neue Ausgabe ist da"));
        // The main looper is idled so that any notification the plain push would post is there
        // before counting zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        // Moving the last action back nine hours lets the same plain push be shown.
        App.editPreferences().putLong("prefAutoDownloadLastActionTsMillis", App.get().getTimestampMillis() - TimeUnit.HOURS.toMillis(9)).commit();
        DirectPushManager.get().send(null, Map.of("message", "Die neue Ausgabe ist da"));
        Host.waitFor("the push", () -> notifications().size() == 1);
        assertEquals("Die neue Ausgabe ist da", text(notifications().getAllNotifications().get(0)));

        // A second tap unsubscribes from the channel and turns auto-download off in the download
        // policy.
        tap(activity, R.id.menu_autoDownloadSwitch);
        assertFalse(DirectPushManager.get().isSubscribed(CHANNEL));
        assertFalse(App.get().getDownloadPolicy().isAutoDownloadEnabled());
    }
}
