/*
 * Logs in through the Kiosk's form against a small com.sun HttpServer that the test itself runs on
 * a free local port, and checks the access to issues, the requests the app sends, restarts, logout
 * and the session limit. setUp starts the content server and this service, then points the app's
 * extAboBaseUrl preference at the service. The handler erasmo records every request in mCalls and
 * answers according to mRevoked, mSessionsFull and mExpiresIn, which tests set before the requests
 * they should affect. Those fields are volatile and the list is copy-on-write because the server's
 * handler threads and the test thread both use them.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obnomex.epaper.model.ErasmoExternalAbo;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The subscriber login from the Kiosk: refused by the sign-in stand-in; granted by the test's own Erasmo service
 * (access, status report, restart, logout, auto-logout, session limit).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ContentServer mServer;
    private File mData;
    private HttpServer mErasmo;
    /**
     * Each entry is method, path and then the Authorization header or, without one, the grant type
     * taken from the body; tests compare whole lists, so both order and count matter.
     */
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    /**
     * When true, every token and entitlement request is answered with 401, so a stored login fails
     * its check.
     */
    private volatile boolean mRevoked;
    /**
     * When true, tokens come with scope remove:tokens only, without read:entitlements; a DELETE
     * with token t1 sets it back to false.
     */
    private volatile boolean mSessionsFull;
    /**
     * The value in seconds sent as expires_in; 0 makes the issued token count as expired at once,
     * so the next start has to refresh it.
     */
    private volatile int mExpiresIn = 3600;

    @Before
    public void setUp() throws Exception {
        mData = Host.copySampleData();
        mServer = Host.startServer(mData);
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort(); a backlog of 0 means the system default.
        mErasmo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mErasmo.createContext("/", this::erasmo);
        mErasmo.start();
        // commit() writes synchronously, so the preference is in place before any test starts the
        // activity.
        App.editPreferences().putString("extAboBaseUrl", "http://127.0.0.1:" + mErasmo.getAddress().getPort() + "/").commit();
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
        mErasmo.stop(0);
    }

    /** the test's Erasmo service: the password "geheim" (or its refresh token) gets token t1, which entitles issue 102 */
    private void erasmo(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        // Without DOTALL the pattern only matches a body on one line; for example
        // {"grant_type":"refresh_token","refresh_token":"r1"} becomes refresh_token, and a body
        // without grant_type stays as it is.
        mCalls.add(call + " " + (auth != null ? auth : body.replaceAll(".*\"grant_type\":\"(\\w+)\".*", "$1")));
        String answer = null;
        // A token is only issued for POST /oauth/token when not revoked and the body contains the
        // quoted password or refresh token named in this method's comment.
        if (call.equals("POST /oauth/token") && !mRevoked && (body.contains("\"geheim\"") || body.contains("\"r1\"")))
            answer = "{\"expires_in\": " + mExpiresIn + ", \"access_token\": \"t1\", \"refresh_token\": \"r1\", \"scope\": \""
                    + (mSessionsFull ? "remove:tokens" : "read:entitlements remove:tokens") + "\"}";
        else if (call.equals("GET /entitlements") && !mRevoked && "Bearer t1".equals(auth))
            answer = "[{\"id\": \"DH-EPAPER.20261208\", \"valid\": true}, {\"id\": \"dh-epaper.20261207\", \"valid\": false}]";
        else if (call.startsWith("DELETE") && "Bearer t1".equals(auth)) { // logout or the other sessions' end
            mSessionsFull = false;
            answer = "";
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        // A null answer becomes 401 with no body; length -1 tells HttpExchange there is no body,
        // since 0 would mean a chunked response.
        ex.sendResponseHeaders(answer == null ? 401 : 200, bytes.length > 0 ? bytes.length : -1);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PdfDocument doc(int id) {
        // Only works after the app has loaded its state, so it is called after start.
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    /** the Kiosk's login button, then the form filled in and sent */
    private static MainActivity login(String user, String password) throws Exception {
        // KioskTest.start waits for the Kiosk first; this helper does not wait for the login
        // result, so callers wait on the outcome they expect.
        MainActivity activity = KioskTest.start();
        activity.findViewById(R.id.kiosk_loginButton).performClick();
        ((TextView) activity.findViewById(R.id.login_user)).setText(user);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private static MainActivity loggedIn() throws Exception {
        MainActivity activity = login("leser", "geheim");
        // The button's label turning to Abmelden is what shows the login took effect.
        Host.waitFor("the login", () -> text(activity, R.id.kiosk_loginButton).equals("Abmelden"));
        return activity;
    }

    /** the next start of the process (its statics and state gone, Application.onCreate), which checks the abos */
    private void restart() throws Exception {
        // Puts SSO_CHECK_ISSUE "0" first into main.json's parameters, then clears mCalls so that a
        // test only sees the requests made from the next start onward.
        Host.editMainJson(mData, "\"parameters\": {", "\"parameters\": {\"SSO_CHECK_ISSUE\": \"0\", ");
        mCalls.clear();
        Host.restartApp();
    }

    @Test
    public void anEmptyFieldIsRefusedAtOnceAndTheSignInStandInRefusesTheLogin() throws Exception {
        // Without the preference the login goes to the endpoint the app configures itself, which
        // is served by the content server and refuses the login.
        App.editPreferences().remove("extAboBaseUrl").commit(); // the app's own setting: the stand-in
        MainActivity activity = login("leser", "");
        // The empty password is refused without waiting, so no request is sent for it.
        assertEquals(activity.getString(R.string.login_empty_fields), text(activity, R.id.login_message));
        activity.findViewById(R.id.login_forgotPassword).performClick();
        // The forgot-password link opens an activity whose data is the content server's
        // erasmo/password URL.
        assertEquals(mServer.getBaseUrl() + "erasmo/password",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        ((TextView) activity.findViewById(R.id.login_password)).setText("geheim");
        activity.findViewById(R.id.login_button).performClick();
        // With both fields filled in the form is sent, and the refusal shows as the login_failed
        // text while the menu stays open.
        Host.waitFor("the refusal", () -> text(activity, R.id.login_message).equals(activity.getString(R.string.login_failed)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_loginLayout).getVisibility());
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
        assertEquals("Anmelden", text(activity, R.id.kiosk_loginButton));
        assertFalse(App.get().abo().hasDocAccess(doc(102)));
    }

    @Test
    public void aGrantedLoginClosesTheMenuGrantsItsIssuesAndIsReported() throws Exception {
        MainActivity activity = loggedIn();
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu).getVisibility());
        assertTrue(App.get().abo().hasDocAccess(doc(102)));
        assertFalse(App.get().abo().hasDocAccess(doc(101))); // its entitlement is not valid
        // Exactly two requests in this order: the password grant, then the entitlements fetched
        // with the new token.
        assertEquals(Arrays.asList("POST /oauth/token password", "GET /entitlements Bearer t1"), mCalls);
        // The login's status is reported to the content server under the app id and that abo key,
        // as "1/1" here and "0/1" after a failed check.
        Host.waitFor("the report", () -> "1/1".equals(mServer.getAboStatus(Settings.get().getAppId(), "MOL_DH_Die Harke_Abo")));
    }

    @Test
    public void theLoginIsRestoredAtTheNextStartAndItsExpiredTokenRefreshed() throws Exception {
        // Expires at once, so the start after restart has to use the refresh token.
        mExpiresIn = 0;
        loggedIn();
        restart();
        assertEquals("leser", ((ErasmoExternalAbo) ExternalAbo.getFirstValidAbo()).getLogin());
        MainActivity activity = KioskTest.start();
        // Waits for exactly two requests: the refresh_token grant, then the entitlements with the
        // refreshed token.
        Host.waitFor("the check", () -> mCalls.size() == 2);
        assertEquals(Arrays.asList("POST /oauth/token refresh_token", "GET /entitlements Bearer t1"), mCalls);
        assertEquals("Abmelden", text(activity, R.id.kiosk_loginButton));
        assertTrue(App.get().abo().hasDocAccess(doc(102)));
    }

    @Test
    public void logoutEndsTheSessionAtTheServiceAndForgetsTheLogin() throws Exception {
        MainActivity activity = loggedIn();
        activity.findViewById(R.id.kiosk_loginButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the logout", () -> text(activity, R.id.kiosk_loginButton).equals("Anmelden"));
        // Uses contains, not equals, because the login's own requests come first in mCalls.
        assertTrue(mCalls.contains("DELETE /oauth/token Bearer t1"));
        assertFalse(App.get().abo().hasDocAccess(doc(102)));
        // Nothing cached is left, so the next start has no login to restore.
        assertNull(BaseApp.get().createExternalAboFromCache());
    }

    @Test
    public void aCheckTheServiceRefusesLogsOutWithANoticeAndIsReported() throws Exception {
        loggedIn();
        // Set after the login but before the restart, so only the checks of the next start are
        // refused.
        mRevoked = true;
        restart();
        MainActivity activity = KioskTest.start();
        String notice = activity.getString(R.string.login_invalid_auto_logged_out);
        Host.waitFor("the notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && notice.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // The stored token is tried first; after its 401 the app tries one refresh, which is
        // refused as well.
        assertEquals(Arrays.asList("GET /entitlements Bearer t1", "POST /oauth/token refresh_token"), mCalls); // retried once
        assertEquals("Anmelden", text(activity, R.id.kiosk_loginButton));
        assertFalse(App.get().abo().hasDocAccess(doc(102)));
        Host.waitFor("the report", () -> "0/1".equals(mServer.getAboStatus(Settings.get().getAppId(), "MOL_DH_Die Harke_Abo")));
    }

    @Test
    public void atTheSessionLimitTheFormOffersToEndTheOtherSessions() throws Exception {
        // The token then lacks read:entitlements, so the form shows the session limit and stores
        // no abo.
        mSessionsFull = true;
        MainActivity activity = login("leser", "geheim");
        View reset = activity.findViewById(R.id.login_resetSessionsButton);
        Host.waitFor("the session limit", () -> reset.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.login_session_limit), text(activity, R.id.login_message));
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
        reset.performClick();
        Host.waitFor("the login", () -> text(activity, R.id.kiosk_loginButton).equals("Abmelden"));
        // Index 1 because the password grant comes first; this DELETE resets mSessionsFull, so any
        // token issued after it has full scope.
        assertEquals("DELETE /oauth/sessions Bearer t1", mCalls.get(1));
        assertTrue(App.get().abo().hasDocAccess(doc(102)));
    }
}
