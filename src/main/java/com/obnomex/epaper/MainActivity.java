/*
 * Hosts the kiosk fragment in main_content, a full-screen container for fragments tagged
 * "fullscreen", and a menu whose three panes (entries, region list, login) are switched by
 * showMenu. onCreate wires the buttons, adds the kiosk only on a fresh start and starts app init;
 * the result arrives in onApplicationInitDone, which configures the rating prompt and reacts to
 * the status code. Taps on issues come through onDocumentClicked, which picks the buy dialog, a
 * download with the download dialog, or the reader. Reader intents get group, cover, tracking and
 * feedback extras in preparePdfOpener. Login checks run on a background thread and report back on
 * the UI thread.
 */
package com.obnomex.epaper;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.GA;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permissions.PermissionHandler;

/**
 * The e-paper app's main screen: the Kiosk, a menu (region chooser, login), full-screen and modal fragments, and what
 * a tap on an issue does (open, download or buy).
 */
public class MainActivity extends P4PActivity {

    /**
     * Fragments are found again by these tags: TAG_FULLSCREEN for back handling and archive reuse,
     * TAG_MODAL for dialog fragments, and TAG_SEARCH is only looked up in hideSearchFragment.
     */
    private static final String TAG_FULLSCREEN = "fullscreen";
    private static final String TAG_MODAL = "modal";
    private static final String TAG_SEARCH = "search";

    /**
     * The menu root and its three panes. showMenu shows exactly one pane for null, "showRegion" or
     * "showLogin", and none for any other action string.
     */
    private View mMenu;
    private View mEntriesMenu;
    private View mRegionMenu;
    private View mLoginMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mMenu = findViewById(R.id.main_menu);
        mEntriesMenu = findViewById(R.id.menu_entriesLayout);
        mRegionMenu = findViewById(R.id.menu_regionLayout);
        mLoginMenu = findViewById(R.id.menu_loginLayout);
        findViewById(R.id.login_button).setOnClickListener(v -> login());
        // Retries the abo kept in mLoginAbo with resetSessions set to true. The button is shown
        // only after a check of that abo fails while canResetSessions is true.
        findViewById(R.id.login_resetSessionsButton).setOnClickListener(v -> checkLogin(mLoginAbo, true));
        findViewById(R.id.login_forgotPassword).setVisibility(BaseApp.get().showForgetPassword() ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_forgotPassword).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse(BaseApp.get().getExtAboPasswordRemindUrl()))));
        findViewById(R.id.menu_closeButton).setOnClickListener(v -> showMenu(false, null));
        findViewById(R.id.main_menuButton).setOnClickListener(v -> showMenu(true, null));
        findViewById(R.id.menu_archiveButton).setOnClickListener(v -> showArchive(ArchiveFragment.ACTION_SHOW_ARCHIVE));
        findViewById(R.id.menu_merkzettelButton).setOnClickListener(v -> showArchive(ArchiveFragment.ACTION_SHOW_MERKZETTEL));
        findViewById(R.id.menu_themenSpecialButton).setOnClickListener(v -> showArchive(ArchiveFragment.ACTION_SHOW_THEMEN_SPECIAL));
        setupAutoDownloadSwitches();
        // Back closes the menu first, then a full-screen fragment, and only then finishes the
        // activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mMenu.getVisibility() == View.VISIBLE) {
                    showMenu(false, null);
                } else if (getCurrentFullscreenFragment() != null) {
                    hideFullscreenFragment();
                } else {
                    finish();
                }
            }
        });
        BaseApp.get().mainActivityOnCreate(this);
        // Only on a fresh start, because after recreation the fragment manager restores the kiosk
        // and adding it again would stack a second one; commitNow adds it synchronously.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, BaseApp.get().getKioskFragment()).commitNow();
        // When initApp returns true, a blocking progress dialog is shown until
        // onApplicationInitDone hides it.
        if (App.get().initApp(false))
            showBlockingProgressDialog();
    }

    @Override
    public void onApplicationInitDone(AppState state) {
        hideBlockingProgressDialog();
        MainJSON main = state.getMainJSON();
        if (main != null) { // the rating prompt's times (minutes), the address and the device data of its feedback mail
            PopupRatingManager.INSTANCE.setShowThresholdTime(main.getParameter(PopupRatingManager.P4P_PARAM_SHOW_THRESHOLD));
            PopupRatingManager.INSTANCE.setRemindThresholdTime(main.getParameter(PopupRatingManager.P4P_PARAM_SHOW_REMIND_THRESHOLD));
            PopupRatingManager.INSTANCE.setSkipThresholdTime(main.getParameter(PopupRatingManager.P4P_PARAM_SHOW_SKIP_THRESHOLD));
            // The address for the user's country code, falling back to the default country's
            // entry; it stays null if neither exists.
            String mail = main.getFeedbackEmails().get(Settings.get().getCountryCode());
            PopupRatingManager.INSTANCE.setFeedbackMailAddress(mail != null ? mail : main.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE));
            // putFeedbackExtras runs on a throwaway Intent only to compute the device values,
            // which are then read back as strings.
            Intent feedback = putFeedbackExtras(new Intent());
            PopupRatingManager.INSTANCE.setFeedbackDeviceID(feedback.getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_DEVICE_ID));
            PopupRatingManager.INSTANCE.setFeedbackAndroidOSVersion(feedback.getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_OS_VERSION));
            PopupRatingManager.INSTANCE.setFeedbackAndroidHardwareName(feedback.getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_HARDWARE_NAME));
            PopupRatingManager.INSTANCE.setFeedbackAppID(feedback.getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_ID));
            PopupRatingManager.INSTANCE.setFeedbackAppVersion(feedback.getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_VERSION));
            PopupRatingManager.INSTANCE.setFeedbackStorageRemaining(feedback.getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_STORAGE_REMAINING));
            PopupRatingManager.INSTANCE.setFeedbackAppName(feedback.getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_NAME));
        }
        // At most one of these branches runs; any other status code gets no handling here.
        if (state.getStatusCode() == AppState.STATUS_FORCED_UPDATE) {
            launchForcedUpdateDialog(null, state.getMainJSON().getUpdateText(), state.getMainJSON().getAndroidStoreLink());
        } else if (state.getStatusCode() == AppState.STATUS_NETWORK_ERROR) {
            handleINIT_ERROR_NO_NETWORK();
        } else if (state.getStatusCode() == AppState.STATUS_LOADING_ERROR) {
            handleINIT_ERROR();
        } else if (state.getStatusCode() == AppState.STATUS_LOADED_FROM_CACHE) {
            handleINIT_OK_CACHED();
        }
        if (state.isValid()) { // the data is loaded: the new hello and in-app messages; the menu's buttons show them all
            layoutShowNewHelloMessages(null);
            layoutShowNewInappMessages(null);
            setupHelloMessageBtnVisibility(R.id.menu_helloMessagesButton, View.GONE);
            setupInappMessageBtnVisibility(R.id.menu_inappMessagesButton, View.GONE);
        }
    }

    /** opens the menu with its entries (action null), the region chooser ("showRegion") or the login ("showLogin"), or closes it */
    public void showMenu(boolean show, String action) {
        mMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        mEntriesMenu.setVisibility(action == null ? View.VISIBLE : View.GONE);
        mRegionMenu.setVisibility("showRegion".equals(action) ? View.VISIBLE : View.GONE);
        mLoginMenu.setVisibility("showLogin".equals(action) ? View.VISIBLE : View.GONE);
        // The region list is rebuilt only when the region pane is opened, so it reflects the
        // region model at that moment.
        if (show && "showRegion".equals(action))
            fillRegionMenu();
    }

    private void fillRegionMenu() {
        LinearLayout list = findViewById(R.id.menu_regionList);
        // Cleared first, so reopening the pane does not append a second set of buttons.
        list.removeAllViews();
        for (final PdfGroup group : BaseApp.get().regionModel().getRegionGroups()) {
            Button button = new Button(this);
            button.setText(group.getName());
            // Activated marks the currently selected region for the button's styling.
            button.setActivated(BaseApp.get().regionModel().isSelectedRegionPdfGroup(group));
            button.setOnClickListener(v -> {
                showMenu(false, null);
                // The menu closes before the new selection is stored.
                BaseApp.get().regionModel().setSelectedRegionPdfGroup(group);
            });
            list.addView(button);
        }
    }

    /** the archive over the whole screen at a section (ArchiveFragment.ACTION_SHOW_...) */
    public void showArchive(String action) {
        showMenu(false, null);
        Bundle args = new Bundle();
        args.putString(ArchiveFragment.EXTRA_ACTION, action);
        // An archive already shown full screen only gets new arguments and no second archive is
        // added; otherwise a new one goes through showModalFragment, which adds it full screen
        // because it is not a DialogFragment.
        Fragment archive = getCurrentFullscreenFragment();
        if (archive instanceof ArchiveFragment) {
            archive.setArguments(args);
        } else {
            archive = new ArchiveFragment();
            archive.setArguments(args);
            showModalFragment(archive);
        }
    }

    /**
     * The abo of the latest login attempt. The reset-sessions button reuses it, so it is set
     * before that button can appear.
     */
    private BaseExternalAbo mLoginAbo;

    /** the login form's button: an empty field is refused, else the new abo is checked */
    private void login() {
        String user = ((TextView) findViewById(R.id.login_user)).getText().toString();
        String password = ((TextView) findViewById(R.id.login_password)).getText().toString();
        // An empty field only shows the message: no abo is created and no check runs.
        if (user.isEmpty() || password.isEmpty())
            ((TextView) findViewById(R.id.login_message)).setText(R.string.login_empty_fields);
        else
            checkLogin(BaseApp.get().createExternalAbo(user, password), false);
    }

    /** checks the abo off the UI thread (after freeing the other sessions if resetSessions); VALID closes the menu */
    private void checkLogin(BaseExternalAbo abo, boolean resetSessions) {
        mLoginAbo = abo;
        TextView message = findViewById(R.id.login_message);
        message.setText(R.string.login_running);
        findViewById(R.id.login_button).setEnabled(false);
        findViewById(R.id.login_resetSessionsButton).setVisibility(View.GONE);
        // The check runs on a plain thread and its result is applied on the UI thread. The login
        // button stays disabled until then, so a second tap cannot start a parallel check.
        new Thread(() -> {
            // With resetSessions, a reset that does not return VALID short-circuits to INVALID
            // without calling check; in every other case check decides.
            BaseExternalAbo.EXT_ABO_STATUS status = resetSessions
                    && abo.resetSessions(abo.getAccessToken()) != BaseExternalAbo.EXT_ABO_STATUS.VALID
                    ? BaseExternalAbo.EXT_ABO_STATUS.INVALID : abo.check();
            runOnUiThread(() -> {
                findViewById(R.id.login_button).setEnabled(true);
                if (status == BaseExternalAbo.EXT_ABO_STATUS.VALID) {
                    message.setText("");
                    ((TextView) findViewById(R.id.login_password)).setText("");
                    showMenu(false, null);
                } else if (abo.canResetSessions()) {
                    message.setText(R.string.login_session_limit);
                    findViewById(R.id.login_resetSessionsButton).setVisibility(View.VISIBLE);
                } else {
                    // INVALID shows the failed-login text; any other non-VALID status shows the
                    // check-failed text.
                    message.setText(status == BaseExternalAbo.EXT_ABO_STATUS.INVALID ? R.string.login_failed : R.string.login_check_failed);
                }
            });
        }).start();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    public Fragment getCurrentFullscreenFragment() {
        return getSupportFragmentManager().findFragmentByTag(TAG_FULLSCREEN);
    }

    public void hideFullscreenFragment() {
        // Posted to the UI thread, so callers on other threads may use it.
        // commitNowAllowingStateLoss removes the fragment even after the state has been saved.
        runOnUiThread(() -> {
            Fragment f = getCurrentFullscreenFragment();
            if (f != null)
                getSupportFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
        });
    }

    /** a dialog fragment is shown as a dialog, another one over the whole screen */
    public void showModalFragment(Fragment fragment) {
        // Dialog fragments go to the dialog layer under TAG_MODAL. Others are added, not replaced,
        // in main_fullscreen, so showing a second one stacks it over the first.
        if (fragment instanceof DialogFragment)
            ((DialogFragment) fragment).show(getSupportFragmentManager(), TAG_MODAL);
        else
            getSupportFragmentManager().beginTransaction().add(R.id.main_fullscreen, fragment, TAG_FULLSCREEN).commit();
    }

    public void hideSearchFragment(boolean immediately) {
        Fragment search = getSupportFragmentManager().findFragmentByTag(TAG_SEARCH);
        if (search == null)
            return;
        // immediately removes the fragment synchronously, even after the state has been saved;
        // otherwise the removal is queued with a normal commit.
        if (immediately)
            getSupportFragmentManager().beginTransaction().remove(search).commitNowAllowingStateLoss();
        else
            getSupportFragmentManager().beginTransaction().remove(search).commit();
    }

    /** the menu's auto-download settings: on/off (joins or leaves its push channel) and mobile data allowed */
    private void setupAutoDownloadSwitches() {
        CompoundButton autoDownload = findViewById(R.id.menu_autoDownloadSwitch);
        CompoundButton mobileData = findViewById(R.id.menu_mobileDataSwitch);
        // The switches are set before their listeners are attached, so these initial setChecked
        // calls neither write the policy back nor request a permission.
        autoDownload.setChecked(App.get().getDownloadPolicy().isAutoDownloadEnabled());
        mobileData.setChecked(App.get().getDownloadPolicy().isMobileNetworkAllowed());
        autoDownload.setOnCheckedChangeListener((v, on) -> {
            App.get().getDownloadPolicy().setAutoDownloadEnabled(on);
            // From API 33 on, posting notifications needs a runtime permission, requested here
            // only when auto-download is switched on.
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // its notifications
                PermissionHandler.get().execWithPermissions(Manifest.permission.POST_NOTIFICATIONS).execute(this);
        });
        mobileData.setOnCheckedChangeListener((v, on) -> App.get().getDownloadPolicy().setMobileNetworkAllowed(on));
    }

    /**
     * onDocumentClicked passes BUY_MODE or DOWNLOAD_MODE. The parent issue's id is added only when
     * parentDoc is not null.
     */
    public void showBuyDialog(PdfDocument doc, PdfDocument parentDoc, int mode) {
        Bundle args = new Bundle();
        args.putInt(BuyDialogFragment.EXTRA_ISSUE_ID, doc.getId());
        if (parentDoc != null)
            args.putInt(BuyDialogFragment.EXTRA_PARENT_ISSUE_ID, parentDoc.getId());
        args.putInt(BuyDialogFragment.EXTRA_MODE, mode);
        BuyDialogFragment dialog = new BuyDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "buy");
    }

    /**
     * A shortcut with no parent issue. origin is passed on, but onDocumentClicked does not read
     * it.
     */
    public void onDocumentClicked(PdfDocument doc, int pageIdx, Fragment origin) {
        onDocumentClicked(doc, null, pageIdx, origin);
    }

    /**
     * An issue was tapped: one the user may read opens if it is on the device, else it downloads (with the download
     * dialog); one without access shows the buy dialog (buying the parent issue of a supplement).
     */
    public void onDocumentClicked(PdfDocument doc, PdfDocument parentDoc, int pageIdx, Fragment origin) {
        // Access means subscription access or a free issue product. Example: no access shows the
        // buy dialog, with the parent id for a supplement; access with zip status 3 opens the
        // reader at pageIdx; access with any other status starts the download and shows the same
        // dialog in download mode.
        if (doc == null)
            return;
        if (!App.get().abo().hasDocAccess(doc) && !doc.hasFreeIssueProduct()) {
            showBuyDialog(doc, parentDoc, BuyDialogFragment.BUY_MODE);
        } else if (App.get().getZipDirForDoc(doc).getStatus() == 3) {
            openReader(doc, pageIdx, false);
        } else {
            App.get().downloadDoc(doc);
            showBuyDialog(doc, parentDoc, BuyDialogFragment.DOWNLOAD_MODE);
        }
    }

    /** opens the issue in the reader, which opens the article (MOLPdfReaderActivity.EXTRA_PDF_ARTICLE_ID_TAG) */
    public void openArticle(PdfDocument doc, String articleId, Fragment origin) {
        // Posted to the UI thread. It uses start page -1, not preview, and adds the article id
        // extra before opening; origin is not read.
        runOnUiThread(() -> {
            PdfReader.Opener opener = preparePdfOpener(doc, -1, false);
            opener.getIntent().putExtra(MOLPdfReaderActivity.EXTRA_PDF_ARTICLE_ID_TAG, articleId);
            opener.open();
        });
    }

    @Override
    public PdfReader.Opener preparePdfOpener(PdfDocument doc, int startPageIdx, boolean startPageIdxIsRawIdx, boolean isPreviewMode) {
        // A null from the base is returned as it is, before any extras are added.
        PdfReader.Opener opener = super.preparePdfOpener(doc, startPageIdx, startPageIdxIsRawIdx, isPreviewMode);
        if (opener == null)
            return null;
        Intent intent = opener.getIntent();
        intent.putExtra(MOLPdfReaderActivity.EXTRA_GROUP_NAME, doc.getName());
        intent.putExtra(MOLPdfReaderActivity.EXTRA_COVER_URL, doc.getCoverUrl(true));
        intent.putExtra(MOLPdfReaderActivity.EXTRA_IS_BEILAGE, BaseApp.get().regionModel().isBeilage(doc.getGroup()));
        // Both tracking extras carry the same "group|yyyy-MM-dd" label from GA.
        intent.putExtra("gaPdfTrackingLabel", GA.getDocumentTrackingLabel(doc));
        intent.putExtra("gaArticleTrackingLAbel", GA.getDocumentTrackingLabel(doc));
        putFeedbackExtras(intent);
        return opener;
    }

    /** the device data of the rating prompt's feedback mail, as the reader's intent extras */
    private Intent putFeedbackExtras(Intent intent) {
        intent.putExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_DEVICE_ID, Settings.get().getUDIDForFeedback());
        intent.putExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_OS_VERSION, C.get.getAndroidOsVersion());
        intent.putExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_HARDWARE_NAME, C.get.getAndroidHardwareName());
        intent.putExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_ID, Settings.get().getAppId());
        intent.putExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_VERSION, App.get().getAppVersionFull());
        // Usable space of the files directory, formatted as a readable size such as "1.2 GB".
        intent.putExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_STORAGE_REMAINING, Formatter.formatFileSize(this, getFilesDir().getUsableSpace()));
        intent.putExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_NAME, getString(R.string.app_name));
        // Returns the same intent so that callers can read the values back, as
        // onApplicationInitDone does.
        return intent;
    }

}
