/*
 * Runs the rating prompt against sample data whose main JSON sets all three rating parameters to
 * 0, so a prompt is due at the first count. answer waits for a dialog fragment by tag, returns its
 * button text and message, clicks the button and waits until the fragment is gone. The tests chain
 * such calls through startDialog, ratingDialog and cancelDialog, then check the started mail or
 * store intent. mScreen is the activity whose fragment manager answer searches: the reader in most
 * tests and the Kiosk in one.
 */
package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.KioskTest;
import com.obnomex.p4p.Settings;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rating prompt (PopupRatingManager) in the DH app: it counts the time a reader is in front (in steps of 5 s) and
 * asks after the main JSON's APPRatingP1 minutes, again after APPRatingP2 (remind) or APPRatingP3 (skip).
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private ContentServer mServer;
    private ActivityController<MOLPdfReaderActivity> mController;
    private MOLPdfReaderActivity mReader;
    /**
     * Must point at the activity currently in front; it is reassigned after each recreation.
     */
    private FragmentActivity mScreen; // where the prompt shows

    @Before
    public void setUp() throws Exception {
        File data = Host.copySampleData();
        // The three keys are inserted right after the opening of the "parameters" object, so the
        // rest of that object stays as it was.
        Host.editMainJson(data, "\"parameters\": {",
                "\"parameters\": {\"APPRatingP1\": \"0\", \"APPRatingP2\": \"0\", \"APPRatingP3\": \"0\", ");
        mServer = Host.startServer(data);
    }

    private void openReader() throws Exception {
        mController = MolReaderTest.reader(MolReaderTest.openIssue100());
        // Both fields refer to the same reader; mScreen is the one answer uses.
        mScreen = mReader = mController.get();
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    /** the prompt that shows (after the next count), its message, and a tap on its button */
    private String answer(String tag, int button) {
        // The prompt only comes with the next count, so it is polled for rather than expected at
        // once.
        Host.waitFor(tag, () -> mScreen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) mScreen.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
        String text = dialog.getButton(button).getText() + ": " + shadowOf(dialog).getMessage();
        dialog.getButton(button).performClick();
        // Waiting for the fragment to go keeps the next call from finding the dialog just closed,
        // since startDialog comes back under the same tag.
        Host.waitFor(tag + " to close", () -> mScreen.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return text;
    }

    @Test
    public void afterTheTimeInTheReaderThePromptAsksThenRemindsSkipsAndSendsTheFeedbackMail() throws Exception {
        openReader();
        assertEquals("Ja: Gefällt Ihnen die App?", answer("startDialog", DialogInterface.BUTTON_POSITIVE));
        // "Remind later" brings startDialog back at the next count, which the following line
        // answers again.
        assertTrue(answer("ratingDialog", DialogInterface.BUTTON_NEUTRAL).startsWith("Später erinnern: Das freut uns!"));
        answer("startDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(answer("ratingDialog", DialogInterface.BUTTON_NEGATIVE).startsWith("Nein, danke: "));
        assertEquals("Nein: Gefällt Ihnen die App?", answer("startDialog", DialogInterface.BUTTON_NEGATIVE));

        // With checkActivities(true), Robolectric refuses intents that no activity resolves, so
        // the feedback mail fails and the app shows its no_email popup.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
        assertTrue(answer("cancelDialog", DialogInterface.BUTTON_POSITIVE).startsWith("Feedback senden: Schade!"));
        Host.waitFor("the popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(mReader.getString(com.obnomex.epaper.R.string.no_email), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void theFeedbackMailGoesToTheMainJsonsAddressWithTheDeviceDataAndRateOpensTheStore() throws Exception {
        openReader();
        answer("startDialog", DialogInterface.BUTTON_NEGATIVE);
        answer("cancelDialog", DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(mReader).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("leserservice@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback zur App Die Harke", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("App-Version: 3.1.16 (1920000554)") && text.contains("Geräte-ID: " + Settings.get().getUDIDForFeedback()));

        // the prompt is off for good, until an update of the app
        mReader.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE).edit().putInt("spAppVersion", 1920000553).commit();
        // Pausing and resuming restarts the counting, so the prompt comes up again.
        mController.pause().resume();
        answer("startDialog", DialogInterface.BUTTON_POSITIVE);
        answer("ratingDialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=de.die.harke.mobil", shadowOf(mReader).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFeedbackMailFromTheKioskHoldsTheDeviceDataBeforeAReaderWasOpened() throws Exception {
        // The Kiosk is the screen here, so the feedback is sent before any reader was opened.
        mScreen = KioskTest.start();
        answer("startDialog", DialogInterface.BUTTON_NEGATIVE);
        answer("cancelDialog", DialogInterface.BUTTON_POSITIVE);
        String text = shadowOf(mScreen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Device values differ between runs, so the pattern checks only the order of the fields
        // and the exact device id.
        assertTrue(text, text.matches("(?s).*App-Version: 3\\.1\\.16 .*\nAndroid-Version: \\S.*\nGerät: \\S.*\nApp-ID: \\S.*"
                + "\nGeräte-ID: " + Settings.get().getUDIDForFeedback() + "\nFreier Speicher: \\S.*"));
    }

    @Test
    public void thePromptKeepsItsTextAndButtonsWhenTheScreenTurns() throws Exception {
        openReader();
        Host.waitFor("the prompt", () -> mReader.getSupportFragmentManager().findFragmentByTag("startDialog") != null);
        // The recreation happens while startDialog is showing; the fragment manager brings it
        // back, so answer finds it with the same text.
        mScreen = mReader = mController.recreate().get();
        assertEquals("Ja: Gefällt Ihnen die App?", answer("startDialog", DialogInterface.BUTTON_POSITIVE));
        answer("ratingDialog", DialogInterface.BUTTON_NEUTRAL);
    }
}
