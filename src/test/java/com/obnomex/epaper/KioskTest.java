/*
 * Drives the app's launcher activity under Robolectric against a local content server and checks
 * what the Kiosk shows and how its buttons, popups, menus and dialogs react. setUp gives every
 * test its own data directory and a running server, and tearDown stops that server. The static
 * start helper builds the activity and waits until the Kiosk has loaded, and LoginTest and
 * RegionAndAccessTest reuse it. A test that needs other content edits the copied main.json before
 * calling start, and one test stops the server before the app starts so that loading fails.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.model.ErasmoExternalAbo;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;
import com.obnomex.uilib.InAppMessageDialogFragment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The DH app from its start: the Kiosk with the selected region's latest issue, the date popup, the region chooser,
 * log in / log out, the Weekli widgets, the hello and in-app messages, and the init error without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Started in setUp and stopped in tearDown; withoutServerTheInitErrorShows also stops it
     * itself before anything starts.
     */
    private ContentServer mServer;
    /**
     * The directory the server serves; tests change it through Host.editMainJson only before
     * start, so the app sees the edit from its first load.
     */
    private File mData;

    @Before
    public void setUp() throws Exception {
        // Data and server are ready before any test builds the activity, so the app's first
        // request already reaches the server.
        mData = Host.copySampleData();
        mServer = Host.startServer(mData);
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    /** the launcher as Android starts it, once the Kiosk shows an issue */
    public static MainActivity start() throws Exception {
        // The cast only holds while the package's launcher activity is MainActivity; setup() takes
        // the activity through create, start and resume.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(Host.launcher("com.obnomex.epaper")).setup().get();
        TextView date = activity.findViewById(R.id.item_date);
        // The date label is only filled once the Kiosk has loaded an issue, so an empty label
        // means the Kiosk is not ready and its views cannot be checked yet.
        Host.waitFor("the Kiosk", () -> date.getText().length() > 0);
        return activity;
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String url(MainActivity activity, int id) {
        // The shadow records the last URL given to loadUrl; it is null if the web view never
        // loaded one.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheRegionsLatestIssueWithItsWeekliWidgets() throws Exception {
        // The unedited sample data has only one region, which is why the region button is expected
        // to be hidden and both widget URLs carry region=nienburg.
        MainActivity activity = start();
        assertTrue(App.get() instanceof DHApp);
        assertEquals("Dienstag, 08.12.2026", text(activity, R.id.item_date));
        assertEquals("Anmelden", text(activity, R.id.kiosk_loginButton));
        assertEquals(View.GONE, activity.findViewById(R.id.kiosk_regionButton).getVisibility()); // one region
        // The URL is also passed as the failure message, so a mismatch prints the URL that was
        // actually loaded.
        assertTrue(url(activity, R.id.wvBrochureWidget), url(activity, R.id.wvBrochureWidget).endsWith("weekli/brochures.html?region=nienburg&showTitle=true"));
        assertTrue(url(activity, R.id.wvSupplement).endsWith("weekli/publications.html?region=nienburg&showTitle=true"));
    }

    @Test
    public void withoutServerTheInitErrorShows() throws Exception {
        // With the server stopped first, the app's first load fails, and the test then waits for
        // an AlertDialog with the library's appLoadingError text.
        mServer.stop();
        Robolectric.buildActivity(Host.launcher("com.obnomex.epaper")).setup();
        Host.waitFor("the init error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(com.obnomex.p4plib.R.string.appLoadingError),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theDatePopupPicksAnOlderIssue() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.kiosk_mainCover_dateButton).performClick();
        // Robolectric records the PopupWindow that the date button opened on the application
        // shadow; its content view holds the calendar list.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = popup.findViewById(R.id.kiosk_calendar_listView);
        assertEquals(4, list.getAdapter().getCount());
        // Makes the ListView create its child views so that getChildAt returns rows instead of
        // null.
        shadowOf(list).populateItems();
        assertTrue(list.getChildAt(1).isEnabled() && !list.getChildAt(3).isEnabled()); // the shown issue is the last
        // performItemClick on position 1 runs the list's item click listener as a tap would, and
        // the Kiosk then switches to the 05.12.2026 issue.
        shadowOf(list).performItemClick(1);
        assertEquals("Samstag, 05.12.2026", text(activity, R.id.item_date));
    }

    @Test
    public void theRegionChooserChangesTheRegionAndTheKioskReloads() throws Exception {
        // Two text/replacement pairs: the first adds a group with id 3 of type region to the
        // groups list, the second extends an escaped JSON string that maps group ids to region
        // names so that 3 maps to stolzenau.
        Host.editMainJson(mData,
                "\n\t],\n\t\"parameters", ", {\"id\": 3, \"name\": \"Die Harke Stolzenau\", \"type\": \"region\"}\n\t],\n\t\"parameters",
                "{\\\"1\\\": \\\"nienburg\\\"}", "{\\\"1\\\": \\\"nienburg\\\", \\\"3\\\": \\\"stolzenau\\\"}");
        MainActivity activity = start();
        // With two regions the button is visible, unlike the single-region start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kiosk_regionButton).getVisibility());
        activity.findViewById(R.id.kiosk_regionButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_regionLayout).getVisibility());
        // Child 1 of the region list is taken to be the added region, and the label assertion
        // below confirms it.
        Button stolzenau = (Button) ((android.view.ViewGroup) activity.findViewById(R.id.menu_regionList)).getChildAt(1);
        assertEquals("Die Harke Stolzenau", stolzenau.getText().toString());
        stolzenau.performClick();
        // The brochure widget's URL changing to region=stolzenau is the sign that the Kiosk has
        // reloaded for the new region.
        Host.waitFor("the reload", () -> url(activity, R.id.wvBrochureWidget).contains("region=stolzenau"));
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu).getVisibility());
        assertEquals(3, BaseApp.get().regionModel().getSelectedRegionPdfGroup().getId());
    }

    @Test
    public void theLoginButtonOpensTheLoginMenuAndLogsOutAfterTheQuestion() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.kiosk_loginButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_loginLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_regionLayout).getVisibility());
        // Closes the login menu again before the login state is changed directly in the model.
        activity.showMenu(false, null);

        // Registering an abo and firing fireDocAccessUpdated puts the app in the logged-in state
        // without the form, so the Kiosk relabels its button to the logout text.
        new ErasmoExternalAbo("leser", "geheim").register(); // a subscriber logged in earlier
        BaseApp.get().fireDocAccessUpdated();
        Host.waitFor("the logout button", () -> text(activity, R.id.kiosk_loginButton).equals("Abmelden"));
        activity.findViewById(R.id.kiosk_loginButton).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Möchten Sie sich abmelden?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the logout", () -> text(activity, R.id.kiosk_loginButton).equals("Anmelden"));
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
    }

    /** the texts of the message dialogs that show, each ending in "|" */
    private static String messages(MainActivity activity) {
        // The condition holds at once, so this call counts only for what waitFor runs before its
        // first check.
        Host.waitFor("the dialogs", () -> true);
        StringBuilder texts = new StringBuilder();
        // Only InAppMessageDialogFragment instances whose dialog is still showing count;
        // requireDialog throws for a fragment that has no dialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InAppMessageDialogFragment && ((InAppMessageDialogFragment) f).requireDialog().isShowing())
                texts.append(Host.texts(f.requireView())).append('|');
        }
        // Two showing dialogs give "A|B|" and none gives "", which the second start expects.
        return texts.toString();
    }

    @Test
    public void theFirstStartShowsTheWelcomeAndTheInappMessageOnceAndTheMenuShowsThemAgain() throws Exception {
        String shown = messages(start());
        // (?s) lets . match newlines; the pattern requires the welcome dialog first and the in-app
        // message second.
        assertTrue(shown, shown.matches("(?s)Willkommen\nSchön, dass Sie da sind!.*\\|Mitteilungen\nWartungsarbeiten\n.*\\|"));

        // At the second start both messages stay hidden; the menu buttons bring them back, and the
        // welcome text shown then differs from the first one.
        Host.restartApp();
        MainActivity activity = start();
        assertEquals("", messages(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_inappMessagesButton).getVisibility());
        activity.findViewById(R.id.menu_helloMessagesButton).performClick();
        activity.findViewById(R.id.menu_inappMessagesButton).performClick();
        shown = messages(activity);
        assertTrue(shown, shown.matches("(?s)Willkommen\nWillkommen beim E-Paper.*\\|Mitteilungen\nWartungsarbeiten\n.*\\|"));
    }

    /** the DH app as a flavour without the XML features has it */
    public static class NoXmlApp extends DHApp {
        @Override
        public boolean hasXmlFeatures() {
            return false;
        }
    }

    @Test
    @Config(application = NoXmlApp.class)
    public void anAppWithoutXmlFeaturesStartsAndEndsItsSessions() throws Exception {
        // There is no assertion: the test passes as long as start and the deactivate/activate
        // calls throw nothing.
        start();
        BaseApp.get().onAppDeactivated();
        BaseApp.get().onAppActivated();
    }
}
