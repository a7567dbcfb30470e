/*
 * Keeps a login-based subscription for the app: it gets OAuth-style access and refresh tokens from
 * a remote login endpoint, fetches the user's entitlement ids, and decides document access by
 * matching them against each document's abo ids and release day. performCheck drives a check; it
 * picks a password or refresh-token grant, calls getAccessToken to store the tokens, expiry and
 * scope, then calls getProducts to replace mEntitlements. Token fields, scope and entitlements are
 * shared by the check path, hasDocAccess, serialize/deserialize and the logout task. After a
 * successful entitlement fetch, and on remove, the status is reported through ReportAboStatusTask,
 * started on the main looper. needsCheck schedules re-checks when a newer document appears than
 * the one recorded at the last check.
 */
package com.obnomex.epaper.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.Consts;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;
import com.obnomex.util.HttpHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErasmoExternalAbo extends BaseExternalAbo {
    /**
     * Format version written first by serialize; deserialize reads the fields after it according
     * to this number, so new fields must be appended and gated by a higher version.
     */
    private final static int VERSION = 2;
    private String mLogin;
    private String mPassword;
    private String mRefreshToken;
    private String mAccessToken;
    /**
     * Volatile because the whole list is swapped by getProducts and deserialize while hasDocAccess
     * may read it from another thread; readers copy the reference once before using it.
     */
    private volatile List<String> mEntitlements;
    /**
     * True only when a token was granted whose scope has remove:tokens but lacks
     * read:entitlements; read by canResetSessions.
     */
    private boolean mCanResetSession = false;
    private String mCurrentScope;
    private Date mAccessTokenExpireDate;
    private static final String X_LOG_AGENT = "x-log-agent";

    private static final String EXTERNAL_ABO_TEMPLATE = "MOLErasmoAbo";

    private OkHttpClient mHttpClient;

    private static final int CHECK_TRY_COUNT = 5;

    private static final String TAG = "Erasmo";

    private static final int HTTP_CODE_ERROR = 500;

    /**
     * Formats release days as yyyyMMdd, the suffix that entitlement ids carry after a dot.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    /**
     * Release day of the first document found by getLatestDocDate at the last successful check;
     * needsCheck compares against it.
     */
    private Date mLatestDocDate;

    public ErasmoExternalAbo(String login, String pass) {
        super(login, pass);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        mHttpClient = builder.build();
        mLogin = login;
        mPassword = pass;
        if (mEntitlements == null)
            mEntitlements = new ArrayList<>();
    }

    public ErasmoExternalAbo() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        mHttpClient = builder.build();
        if (mEntitlements == null)
            mEntitlements = new ArrayList<>();
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    protected boolean serialize(DataOutput output) throws IOException {
        // Layout: version, login, refresh token, access token, expiry millis (0 when unset),
        // scope, entitlement count and entries, latest-doc millis (0 when unset); deserialize must
        // read in this order. The password is never written.
        output.writeInt(VERSION);
        output.writeUTF(mLogin != null ? mLogin : "");
        output.writeUTF(mRefreshToken != null ? mRefreshToken : "");
        output.writeUTF(mAccessToken != null ? mAccessToken : "");
        output.writeLong(mAccessTokenExpireDate != null ? mAccessTokenExpireDate.getTime() : 0);
        output.writeUTF(mCurrentScope != null ? mCurrentScope : "");
        int arraySize = 0;
        if (mEntitlements != null) {
            arraySize = mEntitlements.size();
        }
        output.writeInt(arraySize);
        for (int i = 0; i < arraySize; i++) {
            output.writeUTF(mEntitlements.get(i) != null ? mEntitlements.get(i) : "");
        }
        output.writeLong(mLatestDocDate != null ? mLatestDocDate.getTime() : 0);
        return true;
    }

    @Override
    protected boolean deserialize(DataInput input) throws IOException {
        int version = input.readInt();

        if (version >= 1) {
            mLogin = input.readUTF();
            // The password is not stored, so after a restore performCheck can only use the
            // refresh-token grant.
            mPassword = null;
            mRefreshToken = input.readUTF();
            mAccessToken = input.readUTF();
            long accessTokenExpireDate = input.readLong();
            // A stored 0 means no expiry was set, so the date stays null and performCheck discards
            // the access token.
            if (accessTokenExpireDate > 0) {
                mAccessTokenExpireDate = new Date(accessTokenExpireDate);
            }
            mCurrentScope = input.readUTF();
            int arraySize = input.readInt();
            // Only a positive count replaces the list; with a count of 0 mEntitlements keeps its
            // current value.
            if (arraySize > 0) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < arraySize; i++) {
                    String entitlement = input.readUTF();
                    list.add(entitlement);
                }
                mEntitlements = list;
            }
        }
        // Version 1 data has no latest-doc date, so it is left unchanged for such input.
        if (version >= 2) {
            long latestDocDate = input.readLong();
            if (latestDocDate > 0)
                mLatestDocDate = new Date(latestDocDate);
            else
                mLatestDocDate = null;
        }
        return true;
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        try {
            // An expired or unknown expiry drops the access token, which lets the refresh branch
            // below run.
            if (mAccessTokenExpireDate == null || mAccessTokenExpireDate.before(Settings.get().getTime()))
                mAccessToken = null;
            // A token whose scope cannot read entitlements is also dropped so that a new one is
            // requested.
            if (mCurrentScope == null || !mCurrentScope.contains("read:entitlements"))
                mAccessToken = null;
            JSONObject json = null;
            // Password grant takes priority whenever both credentials are in memory, even if a
            // valid access token exists.
            if (mLogin != null && !mLogin.isEmpty() && mPassword != null && !mPassword.isEmpty()) {
                json = new JSONObject();
                json.put("client_id", BaseApp.get().getExtAboClientId());
                json.put("client_secret", BaseApp.get().getExtAboSecret());
                json.put("grant_type", "password");
                json.put("username", mLogin);
                json.put("password", mPassword);
                json.put("redirect_uri", "http://app.publisher.example/login");
                json.put("scope", "read:entitlements remove:tokens");
            } else if (mRefreshToken != null && mRefreshToken.length() > 0 && mAccessToken == null) {
                json = new JSONObject();
                json.put("client_id", BaseApp.get().getExtAboClientId());
                json.put("client_secret", BaseApp.get().getExtAboSecret());
                json.put("grant_type", "refresh_token");
                json.put("refresh_token", mRefreshToken);
                json.put("redirect_uri", "http://app.publisher.example/login");
                // The refresh asks for remove:tokens again only if the current scope already had
                // it.
                if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                    json.put("scope", "read:entitlements remove:tokens");
                } else
                    json.put("scope", "read:entitlements");
            }
            if (json != null) {
                // getAccessToken returns null on success; any non-null status ends the check here.
                EXT_ABO_STATUS status = getAccessToken(json);
                if (status != null)
                    return status;
            }

            // With a usable token, the scope decides: read:entitlements fetches products,
            // otherwise the result is INVALID and mCanResetSession records whether remove:tokens
            // was granted.
            if (mAccessToken != null && mAccessToken.length() != 0) {
                if (mCurrentScope != null && mCurrentScope.contains("read:entitlements"))
                    return getProducts(mAccessToken);
                else if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                    mCanResetSession = true;
                    return EXT_ABO_STATUS.INVALID;
                } else {
                    mCanResetSession = false;
                    return EXT_ABO_STATUS.INVALID;
                }
            } else {
                return EXT_ABO_STATUS.INVALID;
            }
        } catch (Throwable e) {
            // Any exception, including JSON errors, ends as FAILED_TO_CHECK rather than INVALID.
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    /**
     * Fetches the entitlement list with the given bearer token; a 401 triggers one refresh with
     * scope read:entitlements and one retry. Status codes: 200 parses, above 500 gives INVALID,
     * anything else FAILED_TO_CHECK; for example 503 gives INVALID while 500 itself gives
     * FAILED_TO_CHECK.
     */
    private EXT_ABO_STATUS getProducts(String token) throws JSONException {
        if (token == null)
            return EXT_ABO_STATUS.INVALID;
        P4PHttp.Response http = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient)
                .addHeader(X_LOG_AGENT, App.get().getUDID())
                .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + token)
                .execSync();
        if (http.success()) {
            if (http.code() == 200) {
                try {
                    // The body is a JSON array of objects; only entries whose valid flag is true
                    // contribute their id.
                    JSONArray jEntitlements = new JSONArray(http.getContentStr());
                    ArrayList<String> entitlement = new ArrayList<>();
                    for (int i = 0; i < jEntitlements.length(); i++) {
                        JSONObject jEntitlement = jEntitlements.getJSONObject(i);
                        if (jEntitlement != null) {
                            boolean valid = jEntitlement.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                            String entitlementId = jEntitlement.optString(Consts.get.ERASMO_ENTITLEMENT_ID);
                            if (valid && entitlementId != null) {
                                entitlement.add(entitlementId);
                            }
                        }
                    }
                    // The new list replaces the old one as a whole so readers never see a partly
                    // filled list.
                    mEntitlements = entitlement;
                } catch (Throwable throwable) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (http.code() == 401) {
                // Token rejected: refresh it and retry once
                JSONObject json = new JSONObject();
                json.put("client_id", BaseApp.get().getExtAboClientId());
                json.put("client_secret", BaseApp.get().getExtAboSecret());
                json.put("grant_type", "refresh_token");
                json.put("refresh_token", mRefreshToken);
                json.put("redirect_uri", "http://app.publisher.example/login");
                json.put("scope", "read:entitlements");

                // A failed refresh returns its status; on success mAccessToken now holds the new
                // token used in the retry.
                EXT_ABO_STATUS status = getAccessToken(json);
                if (status != null)
                    return status;

                P4PHttp.Response http1 = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient)
                        .addHeader(X_LOG_AGENT, App.get().getUDID())
                        .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken)
                        .execSync();
                if (http1.success()) {
                    if (http1.code() == 200) {
                        try {
                            JSONArray jEntitlements = new JSONArray(http1.getContentStr());
                            ArrayList<String> entitlement = new ArrayList<>();
                            for (int i = 0; i < jEntitlements.length(); i++) {
                                JSONObject jEntitlement = jEntitlements.getJSONObject(i);
                                if (jEntitlement != null) {
                                    boolean valid = jEntitlement.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                                    String entitlementId = jEntitlement.optString(Consts.get.ERASMO_ENTITLEMENT_ID);
                                    if (valid && entitlementId != null) {
                                        entitlement.add(entitlementId);
                                    }
                                }
                            }
                            mEntitlements = entitlement;
                        } catch (Throwable throwable) {
                            return EXT_ABO_STATUS.FAILED_TO_CHECK;
                        }
                    } else if (http1.code() == 401 || http1.code() > HTTP_CODE_ERROR)
                        return EXT_ABO_STATUS.INVALID;
                    else
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                } else {
                    if (http1.code() == 401 || http1.code() > HTTP_CODE_ERROR) {
                        return EXT_ABO_STATUS.INVALID;
                    }
                    else
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (http.code() > HTTP_CODE_ERROR) {
                return EXT_ABO_STATUS.INVALID;
            } else
                return EXT_ABO_STATUS.FAILED_TO_CHECK;

            // Reached only after a 200 response was parsed; any entitlement at all makes the
            // subscription VALID.
            boolean query = mEntitlements.size() > 0;
            try {
                boolean finalQuery = query;
                // AsyncTask.execute must be called on the main thread, and this method runs
                // synchronously on the checking thread, so the report is posted to the main
                // looper; failures to post are ignored.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new ReportAboStatusTask()
                                .execute(finalQuery);
                    }
                });
            } catch (Throwable t) {
            }
            // Recording the newest document day here lets needsCheck skip checks until a newer
            // document appears.
            this.mLatestDocDate = getLatestDocDate();
            if (query) {
                return EXT_ABO_STATUS.VALID;
            } else
                return EXT_ABO_STATUS.INVALID;
        } else
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    @Override
    public ExternalAbo.EXT_ABO_STATUS resetSessions(String token) {
        if (token != null && token.length() != 0) {
            P4PHttp.Response http = App.get().p4pHttp().DELETE(getResetSessionsUrl(), mHttpClient)
                    .addHeader(X_LOG_AGENT, App.get().getUDID())
                    .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + token)
                    .execSync();
            if (http.success() && http.code() == 200) {
                return EXT_ABO_STATUS.VALID;
            } else {
                return EXT_ABO_STATUS.INVALID;
            }
        } else {
            return EXT_ABO_STATUS.INVALID;
        }
    }

    @Nullable
    private EXT_ABO_STATUS getAccessToken(JSONObject json) {
        P4PHttp.Response http = App.get().p4pHttp().POST(getLoginUrl(), mHttpClient)
                .addHeader(X_LOG_AGENT, App.get().getUDID())
                .postDataJSON(json)
                .execSync();
        if (http.success()) {
            if (http.code() == 200) {
                try {
                    JSONObject jOAuth = new JSONObject(http.getContentStr());
                    int expire = jOAuth.getInt(Consts.get.ERASMO_EXPIRE);
                    // expire is in seconds, hence the factor 1000 for Date millis.
                    mAccessTokenExpireDate = new Date(System.currentTimeMillis() + (1000 * expire));
                    mAccessToken = jOAuth.getString(Consts.get.ERASMO_ACCESS_TOKEN);
                    mRefreshToken = jOAuth.getString(Consts.get.ERASMO_REFRESH_TOKEN);
                    // A missing field throws and is reported as FAILED_TO_CHECK, but fields
                    // assigned before it keep their new values.
                    mCurrentScope = jOAuth.getString(Consts.get.ERASMO_SCOPE);
                } catch (Throwable throwable) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (http.code() == 401 || http.code() > HTTP_CODE_ERROR) {
                return EXT_ABO_STATUS.INVALID;
            } else {
                return EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
        } else
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        return null;
    }

    private String getResetSessionsUrl() {
        return getBaseUrl() + Consts.get.ERASMO_RESET_SESSION_PATH;
    }

    private String getSubscriptionUrl() {
        return getBaseUrl() + Consts.get.ERASMO_ENTITLEMENTS_PATH;
    }

    private String getLoginUrl() {
        return getBaseUrl() + Consts.get.ERASMO_LOGIN_PATH;
    }

    private String getBaseUrl() {
        return BaseApp.get().getExtAboBaseUrl();
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        if (doc == null)
            return false;
        // Reads the volatile list once so a concurrent replacement does not change it during the
        // loop.
        List<String> entitlements = mEntitlements;
        String aboId = doc.getGroup().getProperties().getExternalAboId();
        if (entitlements == null || entitlements.size() <= 0)
            return false;
        if (aboId == null || aboId.length() <= 0)
            return false;
        String releaseDate = dateFormat.format(doc.getReleaseDateFull());
        String[] aboArray = aboId.split(",");
        for (String aboIt : aboArray) {
            String fullAbo = aboIt + "." + releaseDate;
            for (String entitlement : entitlements) {
                if (entitlement.equalsIgnoreCase(fullAbo)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        if (doc == null)
            return new String[0];
        if (hasDocAccess(doc))
            return new String[]{getExProduct(doc)};
        return new String[0];
    }

    private String getExProduct(PdfDocument document) {
        String at = null;
        if (document != null) {
            // Builds the template name, group name and release day joined by dots; null for a null
            // document.
            at = EXTERNAL_ABO_TEMPLATE + "." + document.getGroup().getName() + "." + dateFormat.format(document.getReleaseDateFull());
        }
        return at;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getLogin() {
        return mLogin;
    }

    /**
     * Only checks that an access token is present, not its expiry or scope.
     */
    public boolean areCredentialsValid() {
        return getAccessToken() != null && getAccessToken().length() > 0;
    }

    public boolean canResetSessions() {
        return areCredentialsValid() && mCanResetSession;
    }

    @Override
    public void logout() {
        new LogoutTask().execute();
    }

    @Override
    public long getCheckIntervalMillis() {
        if (App.get().getState() == null)
            return super.getCheckIntervalMillis();
        if (App.get().getState().getMainJSON() == null)
            return super.getCheckIntervalMillis();
        if (App.get().getState().getMainJSON().getParameter("SSO_UPDATE") != null) {
            try {
                long hours = Long.valueOf(App.get().getState().getMainJSON().getParameter("SSO_UPDATE"));
                long millis = 1000 * 60 * 60;
                long interval = hours * millis;
                return interval;
            } catch (NumberFormatException e) {

            }
        }
        return super.getCheckIntervalMillis();
    }

    @Override
    public ExternalAbo.EXT_ABO_STATUS check() {
        // After the inherited check, an INVALID result shows a modal notice only when the
        // inherited mTrackNewManualLoginEvent flag is false and an activity is in front.
        ExternalAbo.EXT_ABO_STATUS status = super.check();
        if (status == EXT_ABO_STATUS.INVALID && !mTrackNewManualLoginEvent
                && App.get().getCurrActivity() != null) {
            BaseApp.get().popups().newMsg(R.string.login_invalid_auto_logged_out)
                    .setModal(true)
                    .setNeutralBtn(App.get().getString(R.string.ok), null)
                    .show(App.get().getCurrActivity());
        }
        return status;
    }

    @Override
    public void remove() {
        // After removal the main group is reported as having no valid subscription, again posted
        // to the main looper for AsyncTask.
        super.remove();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new ReportAboStatusTask()
                        .execute(false);
            }
        });
    }

    @Override
    public boolean needsCheck() {
        boolean isCheckAllowed = true;
        if (App.get().getState() != null
                && App.get().getState().getMainJSON() != null
                && App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE") != null
                && !App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE").equals("1"))
            isCheckAllowed = false;
        if (!isCheckAllowed)
            return super.needsCheck();
        if (mLatestDocDate == null) {
            return true;
        } else {
            Date latestDateDoc = getLatestDocDate();
            if (latestDateDoc != null && latestDateDoc.after(mLatestDocDate))
                return true;
        }
        return false;
    }

    /**
     * Copies the latest-docs list before sorting so the shared list is not reordered, takes the
     * first document in RELEASE_DATE_COMPARATOR order and normalizes its release time to the start
     * of the day. Returns null when the state, places or list is missing or empty.
     */
    private Date getLatestDocDate() {
        if (App.get().getState() == null)
            return null;
        if (App.get().getState().getPdfPlaces() == null)
            return null;
        if (App.get().getState().getPdfPlaces().getLatestDocs() == null)
            return null;
        if (App.get().getState().getPdfPlaces().getLatestDocs().size() > 0) {
            List<PdfDocument> sortedLatestList = new ArrayList<>();
            sortedLatestList.addAll(App.get().getState().getPdfPlaces().getLatestDocs());
            Collections.sort(sortedLatestList, PdfDocument.RELEASE_DATE_COMPARATOR);
            Date latestDate = sortedLatestList.get(0).getReleaseDateFull();
            latestDate = DateUtils.normalizeToDayStart(latestDate);
            return latestDate;
        }
        return null;
    }

    // Reports the subscription status of the main group to P4P.
    static class ReportAboStatusTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Reports for the main group only; the product name is built from the app prefix and group
         * name, so prefix X and group Y give MOL_X_Y_Abo. Errors are printed and the task returns
         * false in every case.
         */
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                boolean credsValid = booleans[0];
                PdfGroup group = BaseApp.get().regionModel().getMainGroup();
                ExternalAbo.reportAboStatusToP4P(
                        new int[]{
                                group.getGroupId()
                        },
                        String.format("MOL_%1$s_%2$s_Abo", BaseApp.get().getAppPreffix(), group.getName()),
                        credsValid);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Inner class so it can clear the outer instance's tokens; the DELETE runs in the background
     * and the state is cleared on the main thread afterwards.
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... v) {
            return logoutInBackground(v);
        }

        /**
         * Sends a DELETE with the current access token to the login URL when one exists; every
         * path returns true, so local state is cleared whether or not the server call worked.
         */
        protected Boolean logoutInBackground(Void... v) {
            try {
                if (mAccessToken != null && mAccessToken.length() != 0) {
                    Map<String, String> headers = new HashMap();
                    headers.put(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken);
                    if (HttpHelper.RequestDelete(mHttpClient, getLoginUrl(), null, headers).httpOK())
                        return true;
                }
            } catch (Throwable throwable) {

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onLogoutResult(aBoolean);
        }

        /**
         * Clears credentials, tokens, scope and entitlements, persists the emptied state with
         * save(), and then runs the inherited logout.
         */
        protected void onLogoutResult(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                mLogin = null;
                mPassword = null;
                mRefreshToken = null;
                mAccessToken = null;
                mAccessTokenExpireDate = null;
                // The list is cleared in place under the outer instance's lock rather than
                // replaced, so holders of the old reference see it empty.
                synchronized (ErasmoExternalAbo.this) {
                    mEntitlements.clear();
                }
                mCurrentScope = null;
                save();
            }
            ErasmoExternalAbo.super.logout();
        }
    }
}
