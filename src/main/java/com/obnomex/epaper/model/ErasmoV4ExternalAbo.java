/*
 * Keeps a subscription login for an external account service: it exchanges an authorization code
 * or a refresh token for an access token, then fetches the user's entitlement ids with that token.
 * A PDF issue is granted when an entitlement id equals one of the group's product ids joined with
 * the issue's release day. performCheck drives the flow: it drops an expired or under-scoped
 * token, posts a grant through getAccessToken, then goes on through getEntitlements to
 * getProducts, which stores the entitlements, reports the outcome asynchronously and records the
 * newest issue day that needsCheck compares against later. serialize and deserialize save and
 * restore the token, scope, entitlements and that day in a versioned layout. logout revokes the
 * token on a background task and then clears all of this state.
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
import com.obnomex.paylib.google.util.Base64;
import com.obnomex.util.DateUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

/**
 * External Abo whose status is checked via an OAuth access token and the user's entitlements.
 */
public class ErasmoV4ExternalAbo extends BaseExternalAbo {
    /**
     * Shared by hasDocAccess and getExProduct, so an issue's release day becomes the same yyyyMMdd
     * suffix that entitlement ids carry.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    /**
     * The authorization code and its verifier. When both are non-empty, performCheck uses the
     * authorization_code grant. Only onLogoutFinished clears them.
     */
    private String mCode;
    private String mCodeChallenge;

    private static final String TAG = "Erasmo";
    /**
     * Only codes strictly above this count as INVALID, so a 500 response itself gives
     * FAILED_TO_CHECK.
     */
    private static final int HTTP_CODE_ERROR = 500;

    /**
     * The first segment of the product strings built by getExProduct.
     */
    private static final String EXTERNAL_ABO_TEMPLATE = "MOLErasmoAbo";

    /**
     * Leaves the code pair null, so performCheck can only authenticate with a restored refresh
     * token or access token. The timeouts are 10 s to connect and write and 30 s to read.
     */
    public ErasmoV4ExternalAbo() {
        super();
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // mEntitlements has no field initializer, so this keeps any list already assigned during
        // super() and otherwise gives serialize and onLogoutFinished a list to work on.
        if (mEntitlements == null) {
            mEntitlements = new ArrayList<>();
        }
    }

    public ErasmoV4ExternalAbo(String code, String codeChallenge) {
        super(code, codeChallenge);
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();


        // Kept in this class's own fields, which performCheck reads to choose the
        // authorization_code grant.
        mCode = code;
        mCodeChallenge = codeChallenge;

        if (mEntitlements == null) {
            mEntitlements = new ArrayList<>();
        }

    }

    /**
     * The header name under which every request sends the device UDID.
     */
    private static final String X_LOG_AGENT = "x-log-agent";

    /**
     * Written first by serialize. deserialize reads the token block for version 1 and up and the
     * latest-doc day for version 2 and up, so version 3 adds no field that deserialize reads.
     */
    private static final int VERSION = 3;
    /**
     * Replaced as a whole new list by getProducts and deserialize, and only cleared in place by
     * onLogoutFinished. volatile makes a newly assigned list visible to other threads.
     */
    private volatile List<String> mEntitlements;
    private String mLogin;
    private String mRefreshToken;

    private String mAccessToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Computed from the expiry seconds in the token response. A null value is treated by
     * performCheck as already expired.
     */
    private Date mAccessTokenExpireDate;

    /**
     * The newest issue day at the time entitlements were last fetched successfully. needsCheck
     * compares against it.
     */
    private Date mLatestDocDate;

    private OkHttpClient mHttpClient;

    /**
     * The scope string returned with the token. Code checks it only for the substrings
     * "read:entitlements" and "remove:tokens".
     */
    private String mCurrentScope;

    private static final int CHECK_TRY_COUNT = 5;

    /**
     * Set only in getEntitlements, when the scope lacks read:entitlements but has remove:tokens.
     */
    private boolean mCanResetSession = false;

    private String getLoginUrl() {
        return getBaseUrl() + Consts.get.ERASMO_LOGIN_PATH;
    }

    /**
     * Posts the grant to the login URL and returns null on a parsed 200, which tells the caller to
     * continue. Any non-null status tells it to stop. Example: "expires" 3600 gives an expiry of
     * now + 3,600,000 ms. A 401 or a code above 500 gives INVALID. Other codes, a transport
     * failure or a missing key give FAILED_TO_CHECK, and fields parsed before the missing key stay
     * updated.
     */
    @Nullable
    private ErasmoV4ExternalAbo.EXT_ABO_STATUS getAccessToken(JSONObject postdata) {
        P4PHttp.Response response;
        response = App.get().p4pHttp().POST(getLoginUrl(), mHttpClient).addHeader(X_LOG_AGENT, App.get().getUDID())
                .postDataJSON(postdata).execSync();
        if (response.success()) {
            if (response.code() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getContentStr());

                    int expire = jsonObject.getInt(Consts.get.ERASMO_EXPIRE);
                    mAccessTokenExpireDate = new Date(System.currentTimeMillis() + 1000 * expire);

                    mRefreshToken = jsonObject.getString(Consts.get.ERASMO_REFRESH_TOKEN);

                    mCurrentScope = jsonObject.getString(Consts.get.ERASMO_SCOPE);
                    setAccessToken(jsonObject.getString(Consts.get.ERASMO_ACCESS_TOKEN));

                } catch (Throwable x) {
                    return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (response.code() == 401 || response.code() > HTTP_CODE_ERROR) {
                return ErasmoV4ExternalAbo.EXT_ABO_STATUS.INVALID;
            } else {
                return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
        } else {
            return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        return null;
    }

    /**
     * Every token change also updates the analytics user id with the token's "sub" value. A null
     * or unparsable token sets a null id.
     */
    private void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;

        BaseApp.get().getGA().setUserId(getTrackingIdFromToken(accessToken));
    }

    /**
     * Only tests that a token string is present and non-empty. Expiry and scope are not considered
     * here.
     */
    public boolean areCredentialsValid() {
        return getAccessToken() != null && getAccessToken().length() > 0;
    }

    public boolean canResetSessions() {
        return areCredentialsValid() && mCanResetSession;
    }

    /**
     * Ignores the token and always reports INVALID.
     */
    @Override
    public ErasmoV4ExternalAbo.EXT_ABO_STATUS resetSessions(String accessToken) {
        return ErasmoV4ExternalAbo.EXT_ABO_STATUS.INVALID;
    }

    private String getResetSessionsUrl() {
        return getBaseUrl() + Consts.get.ERASMO_RESET_SESSION_PATH;
    }

    /**
     * This type keeps no expiry date or uid of its own, so both getters return null.
     */
    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    private String getSubscriptionUrl() {
        return getBaseUrl() + Consts.get.ERASMO_ENTITLEMENTS_PATH;
    }

    private String getLogoutUrl() {
        return getBaseUrl() + Consts.get.ERASMO_REVOKE_PATH;
    }

    private String getBaseUrl() {
        return BaseApp.get().getExtAboBaseUrl();
    }

    /**
     * After the base check, a modal notice is shown only when the result is INVALID, no
     * manual-login tracking event is pending, and an activity is in the foreground.
     */
    @Override
    public ErasmoV4ExternalAbo.EXT_ABO_STATUS check() {
        ErasmoV4ExternalAbo.EXT_ABO_STATUS status = super.check();
        if (status == ErasmoV4ExternalAbo.EXT_ABO_STATUS.INVALID && !mTrackNewManualLoginEvent && App.get().getCurrActivity() != null) {
            BaseApp.get().popups().newMsg(R.string.login_invalid_auto_logged_out).setModal(true)
                    .setNeutralBtn(App.get().getString(R.string.ok), null).show(App.get().getCurrActivity());
        }
        return status;
    }


    /**
     * The report is posted to the main looper so that the AsyncTask is started from the main
     * thread, whatever thread calls remove.
     */
    @Override
    public void remove() {
        super.remove();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new ReportStatusTask().execute(false);
            }
        });
    }

    /**
     * Builds "MOLErasmoAbo.<group name>.<yyyyMMdd release day>". A null document gives null.
     */
    private String getExProduct(PdfDocument doc) {
        if (doc != null) {
            return EXTERNAL_ABO_TEMPLATE + "." + doc.getGroup().getName() + "."
                    + dateFormat.format(doc.getReleaseDateFull());
        } else {
            return null;
        }
    }

    /**
     * Splits the token on dots, Base64-decodes the second segment as UTF-8 JSON and returns its
     * "sub" field. That is "" if the field is absent. Fewer than two segments, or any decode or
     * parse error, gives null.
     */
    private String getTrackingIdFromToken(String token) {
        if (token == null)
            return null;

        try {
            String[] split = token.split("\\.");
            if (split.length > 1) {
                //we only need the payload currently

                byte[] decoded = Base64.decode(split[1]);
                String decodedJson = new String(decoded, StandardCharsets.UTF_8);
                JSONObject jsonObj = new JSONObject(decodedJson);
                return jsonObj.optString("sub");
            }
        } catch (Exception ignore) {

        }
        return null;
    }

    /**
     * The field order here must match deserialize exactly. Null strings are written as "" and null
     * dates as 0, because writeUTF cannot take null.
     */
    @Override
    protected boolean serialize(DataOutput data) throws IOException {
        data.writeInt(VERSION);
        data.writeUTF(mLogin == null ? "" : mLogin);

        data.writeUTF(mRefreshToken == null ? "" : mRefreshToken);

        data.writeUTF(mAccessToken == null ? "" : mAccessToken);

        data.writeLong(mAccessTokenExpireDate == null ? 0 : mAccessTokenExpireDate.getTime());

        data.writeUTF(mCurrentScope == null ? "" : mCurrentScope);

        int size = mEntitlements == null ? 0 : mEntitlements.size();
        data.writeInt(size);
        for (int i = 0; i < size; i++) {
            data.writeUTF(mEntitlements.get(i) == null ? "" : mEntitlements.get(i));
        }

        data.writeLong(mLatestDocDate != null ? mLatestDocDate.getTime() : 0);
        return true;
    }

    /**
     * Strings come back as "" rather than null, so a token saved as null is restored as "", which
     * areCredentialsValid still rejects. A stored expiry of 0 or an entitlement count of 0 leaves
     * the current value untouched. Below version 1 only the version int is read.
     */
    @Override
    protected boolean deserialize(DataInput data) throws IOException {

        int version = data.readInt();
        if (version >= 1) {

            mLogin = data.readUTF();
            mRefreshToken = data.readUTF();
            // Goes through setAccessToken so that the analytics user id is restored together with
            // the token.
            setAccessToken(data.readUTF());

            long expireTimestamp = data.readLong();
            if (expireTimestamp > 0) {
                mAccessTokenExpireDate = new Date(expireTimestamp);
            }

            mCurrentScope = data.readUTF();

            int size = data.readInt();
            if (size > 0) {
                // Filled in a local list and assigned only when complete, so readers never see a
                // partly read list.
                List<String> mEntitlements = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    String s = data.readUTF();
                    mEntitlements.add(s);
                }
                this.mEntitlements = mEntitlements;
            }
        }

        if (version >= 2) {
            long latestDocDateTime = data.readLong();
            if (latestDocDateTime > 0) {
                mLatestDocDate = new Date(latestDocDateTime);
            } else {
                mLatestDocDate = null;
            }
        }

        return true;
    }

    /**
     * SSO_UPDATE is read as a whole number of hours. Example: "6" gives 6 × 60 × 60 × 1000 =
     * 21,600,000 ms. A value that is not a number falls back to the base interval.
     */
    @Override
    public long getCheckIntervalMillis() {
        if (App.get().getState() != null && App.get().getState().getMainJSON() != null && App.get().getState().getMainJSON().getParameter("SSO_UPDATE") != null) {
            try {
                Long hourONST = Long.valueOf(App.get().getState().getMainJSON().getParameter("SSO_UPDATE"));
                return hourONST * 60 * 60 * 1000l;
            } catch (NumberFormatException ignore) {
            }
        }

        return super.getCheckIntervalMillis();
    }

    /**
     * The group's external id may list several product ids separated by commas. Each one plus "."
     * plus the issue's yyyyMMdd day is compared case-insensitively with every entitlement.
     * Example: ids "A,B" test "A.<day>" and then "B.<day>". Spaces around the commas are kept as
     * part of the id.
     */
    @Override
    public boolean hasDocAccess(PdfDocument doc) {

        if (doc == null) return false;

        // Read once into a local, so a concurrent replacement by getProducts cannot change the
        // list during the loops.
        List<String> entitlements = mEntitlements;
        String productId = doc.getGroup().getProperties().getExternalAboId();
        if ((entitlements == null || entitlements.size() <= 0) || (productId == null || productId.length() <= 0))
            return false;

        String docDate = dateFormat.format(doc.getReleaseDateFull());
        String[] split = productId.split(",");


        for (String id : split) {
            String productEntitlementId = id + "." + docDate;

            for (String entitlementId : entitlements) {
                if (entitlementId.equalsIgnoreCase(productEntitlementId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns either an empty array or one getExProduct string, following hasDocAccess.
     */
    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        if (doc == null) {
            return new String[]{};
        }

        if (hasDocAccess(doc)) {
            return new String[]{getExProduct(doc)};
        } else {
            return new String[]{};
        }
    }

    /**
     * Any exception, including a JSONException from building the post data, becomes
     * FAILED_TO_CHECK.
     */
    @Override
    protected EXT_ABO_STATUS performCheck() {
        try {
            // Dropping an expired token makes the refresh-token branch below eligible.
            if (mAccessTokenExpireDate == null || mAccessTokenExpireDate.before(Settings.get().getTime())) {
                setAccessToken(null);
            }

            // A token without the read:entitlements scope is dropped too, so getEntitlements
            // cannot use it.
            if (mCurrentScope == null || !mCurrentScope.contains("read:entitlements")) {
                setAccessToken(null);
            }

            JSONObject postdata = null;
            // The authorization_code grant takes precedence. Because the code pair is cleared only
            // on logout, this branch is chosen on every check while the pair is set.
            if ((mCode!= null && !mCode.isEmpty())&& mCodeChallenge!=null && !mCodeChallenge.isEmpty()) {
                postdata = new JSONObject();
                postdata.put("client_id", BaseApp.get().getExtAboClientId());
                postdata.put("client_secret", BaseApp.get().getExtAboSecret());
                postdata.put("grant_type", "authorization_code");

                postdata.put("code", mCode);
                postdata.put("code_verifier", mCodeChallenge);
                postdata.put("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN);
                postdata.put("scope", "read:entitlements remove:tokens");

            } else if ((this.mRefreshToken != null && this.mRefreshToken.length() > 0)
                    && (this.mAccessToken == null)) {

                // Used only when no access token survived the two checks above. remove:tokens is
                // requested again only if the previous scope already held it.
                postdata = new JSONObject();
                postdata.put("client_id", BaseApp.get().getExtAboClientId());
                postdata.put("client_secret", BaseApp.get().getExtAboSecret());
                postdata.put("grant_type", "refresh_token");
                postdata.put("refresh_token", mRefreshToken);
                postdata.put("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN);
                if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                    postdata.put("scope", "read:entitlements remove:tokens");
                } else {
                    postdata.put("scope", "read:entitlements");
                }
            }
            // With no post data, a still-valid access token is used directly.
            if (postdata != null) {
                // A null status means the token was stored, so the entitlements are fetched with
                // it.
                EXT_ABO_STATUS extAboStatus = getAccessToken(postdata);
                if (extAboStatus != null) return extAboStatus;
            }

            return getEntitlements();
        } catch (Throwable x) {
            return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    /**
     * An empty token gives INVALID. A scope with read:entitlements leads on to getProducts.
     * Otherwise the result is INVALID, and only this branch updates mCanResetSession.
     */
    private EXT_ABO_STATUS getEntitlements() throws JSONException {
        if (mAccessToken == null || mAccessToken.length() == 0) {
            return EXT_ABO_STATUS.INVALID;
        } else if (mCurrentScope != null && mCurrentScope.contains("read:entitlements")) {

            return getProducts(this.mAccessToken);

        } else {

            if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                mCanResetSession = true;
            } else {
                mCanResetSession = false;
            }

            return EXT_ABO_STATUS.INVALID;
        }
    }

    /**
     * Sorts a copy, so the shared list of latest docs is not reordered. It takes the first
     * document under RELEASE_DATE_COMPARATOR and normalizes its date to the start of the day, so
     * comparisons are made per day. It returns null when no documents are known.
     */
    private Date getLatestDocDate() {
        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null && App.get().getState().getPdfPlaces().getLatestDocs() != null && App.get().getState().getPdfPlaces().getLatestDocs().size() > 0) {
            List<PdfDocument> latestDocs = new ArrayList<>();
            latestDocs.addAll(App.get().getState().getPdfPlaces().getLatestDocs());
            Collections.sort(latestDocs, PdfDocument.RELEASE_DATE_COMPARATOR);
            Date normalizeToDayStart = DateUtils.normalizeToDayStart(latestDocs.get(0).getReleaseDateFull());
            return normalizeToDayStart;
        }
        return null;

    }

    /**
     * Fetches the entitlements list with the token in the authorization header. A 200 replaces
     * mEntitlements. A 401 triggers one refresh and one retry. Codes above 500 give INVALID and
     * other failures give FAILED_TO_CHECK. Only on a result that reaches the end does the method
     * report, record the latest day, and return VALID when at least one entitlement is stored.
     */
    private ErasmoV4ExternalAbo.EXT_ABO_STATUS getProducts(String access_token) throws JSONException {
        if (access_token == null) {
            return ErasmoV4ExternalAbo.EXT_ABO_STATUS.INVALID;
        }

        P4PHttp.Response response = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient).addHeader(X_LOG_AGENT, App.get().getUDID())
                .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + access_token).execSync();
        if (response.success()) {
            if (response.code() == 200) {

                try {
                    JSONArray jsonArray = new JSONArray(response.getContentStr());
                    List<String> curEntitlements = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject entitlement = jsonArray.getJSONObject(i);
                        if (entitlement != null) {
                            // A missing valid flag counts as false. optString returns "" for a
                            // missing id, so a valid entry without an id adds "".
                            boolean valid = entitlement.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                            String entitlementId = entitlement.optString(Consts.get.ERASMO_ENTITLEMENT_ID);
                            if (valid && entitlementId != null) {
                                curEntitlements.add(entitlementId);
                            }
                        }
                    }

                    this.mEntitlements = curEntitlements;

                } catch (Throwable x) {
                    return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (response.code() == 401) {
                JSONObject postData = new JSONObject();
                postData.put("client_id", BaseApp.get().getExtAboClientId());
                postData.put("client_secret", BaseApp.get().getExtAboSecret());
                postData.put("grant_type", "refresh_token");
                postData.put("refresh_token", mRefreshToken);
                postData.put("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN);
                postData.put("scope", "read:entitlements");
                // If the refresh fails, its status is returned and the retry is skipped.
                EXT_ABO_STATUS extAboStatus = getAccessToken(postData);
                if (extAboStatus != null) return extAboStatus;

                // The retry uses the access token that getAccessToken has just stored.
                P4PHttp.Response responseGetSubscription = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient).addHeader(X_LOG_AGENT, App.get().getUDID())
                        .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken).execSync();

                 if (responseGetSubscription.success()) {
                    // A retry that reaches the server but is not 200 keeps the previous
                    // entitlements and continues to the reporting step.
                    if (responseGetSubscription.code() == 200) {

                        try {
                            JSONArray jsonArray = new JSONArray(responseGetSubscription.getContentStr());
                            List<String> curEntitlements = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject entitlement = jsonArray.getJSONObject(i);
                                if (entitlement != null) {
                                    boolean valid = entitlement.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                                    String entitlementId = entitlement.optString(Consts.get.ERASMO_ENTITLEMENT_ID);
                                    if (valid && entitlementId != null) {
                                        curEntitlements.add(entitlementId);
                                    }
                                }
                            }

                            this.mEntitlements = curEntitlements;

                        } catch (Throwable x) {
                            return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                        }
                    }
                } else {
                    // This reads the first response, whose code is 401, so a transport failure of
                    // the retry returns INVALID.
                    if (response.code() == 401 || response.code() > HTTP_CODE_ERROR) {
                        return ErasmoV4ExternalAbo.EXT_ABO_STATUS.INVALID;
                    } else {
                        return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                }
            } else {
                // Example: 403 gives FAILED_TO_CHECK, while 503 gives INVALID.
                if (response.code() > HTTP_CODE_ERROR) {
                    return ErasmoV4ExternalAbo.EXT_ABO_STATUS.INVALID;
                } else {
                    return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            }
        } else {
            return ErasmoV4ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
        // Reached only after a 200 list, or after the 401 path returned without an early status.
        boolean hasEntitlements = mEntitlements.size() > 0;

        try {
            // Errors while posting are swallowed, so reporting can never change the returned
            // status.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new ReportStatusTask().execute(hasEntitlements);
                }
            });
        } catch (Throwable ignore) {
        }

        // Recording the newest issue day lets needsCheck skip checks until a newer issue appears.
        mLatestDocDate = getLatestDocDate();

        if (hasEntitlements) {
            return ErasmoV4ExternalAbo.EXT_ABO_STATUS.VALID;
        } else {
            return ErasmoV4ExternalAbo.EXT_ABO_STATUS.INVALID;
        }
    }

    /**
     * When SSO_CHECK_ISSUE is set to anything but "1", the base rule decides. Otherwise a check is
     * needed when no day has been recorded yet, or when the newest issue day is after the recorded
     * one. No known issues gives false.
     */
    @Override
    public boolean needsCheck() {
        if (App.get().getState() != null && App.get().getState().getMainJSON() != null && App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE") != null
                && !App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE").equals("1")) {
            return super.needsCheck();
        } else {
            if (mLatestDocDate == null) {
                return true;
            } else {
                Date latestDocDate = getLatestDocDate();
                if (latestDocDate == null) {
                    return false;//No PDF
                } else {
                    return latestDocDate.after(mLatestDocDate);
                }
            }
        }
    }

    public String getLogin() {
        return mLogin;
    }

    /**
     * Returns at once. State is cleared later, in onPostExecute, on the main thread.
     */
    @Override
    public void logout() {
        new LogoutTask().execute();
    }

    class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Skips the network call when there is no token. Otherwise it posts the token as a form
         * with an access_token hint and the bearer header. Every path returns true, so logout
         * proceeds whatever the response.
         */
        protected Boolean revokeToken(Void... params) {
            try {
                if (mAccessToken == null || mAccessToken.length() == 0)
                    return true;

                Map<String, String> formData = new HashMap<>();
                formData.put("token", mAccessToken);
                formData.put("token_type_hint", "access_token");


                P4PHttp.Response response = App.get().p4pHttp().POST(getLogoutUrl(), mHttpClient).
                        addHeader("Content-Type", "application/x-www-form-urlencoded").
                        addHeader(X_LOG_AGENT, App.get().getUDID()).
                        addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken).
                        postParams(formData).execSync();

                if (response.success())
                    return true;

                return true;
            } catch (Throwable x) {
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return revokeToken(params);
        }

        @Override
        protected void onPostExecute(Boolean loggedOut) {
            super.onPostExecute(loggedOut);
            onLogoutFinished(loggedOut);
        }
    }

    /**
     * Clears the login, the code pair, the tokens, the expiry, the entitlements and the scope
     * before save(), so the state written out holds none of them. super.logout() runs in either
     * case.
     */
    protected void onLogoutFinished(boolean loggedOut) {
        if (loggedOut) {
            mLogin = null;
            mCode = null;
            mCodeChallenge = null;

            mRefreshToken = null;
            setAccessToken(null);
            mAccessTokenExpireDate = null;
            synchronized (ErasmoV4ExternalAbo.this) {
                // The list is cleared in place under this instance's lock rather than replaced.
                mEntitlements.clear();
            }
            mCurrentScope = null;

            save();
        }
        super.logout();
    }

    /**
     * Static, so it holds no reference to the subscription object. Its Boolean result is always
     * false and is not used.
     */
    static class ReportStatusTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return reportStatus(params);
        }

        protected Boolean reportStatus(Boolean... params) {
            try {
                boolean hasEntitlement = params[0];
                PdfGroup mainGroup = BaseApp.get().regionModel().getMainGroup();
                // Example: prefix "xy" and main group "Daily" give "MOL_xy_Daily_Abo", which is
                // reported together with the main group's id.
                String trackingToken = String.format("MOL_%1$s_%2$s_Abo", BaseApp.get().getAppPreffix(), mainGroup.getName());
                ExternalAbo.reportAboStatusToP4P(new int[]{mainGroup.getGroupId()}, trackingToken, hasEntitlement);
            } catch (Throwable x) {
                x.printStackTrace();
            }

            return false;
        }
    }
}
