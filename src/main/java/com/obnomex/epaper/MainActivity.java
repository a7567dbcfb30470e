package com.obnomex.epaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.model.GA;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;

/**
 * The e-paper app's main screen: the Kiosk, a menu (region chooser, login), full-screen and modal fragments, and what
 * a tap on an issue does (open, download or buy).
 */
public class MainActivity extends P4PActivity {

    private static final String TAG_FULLSCREEN = "fullscreen";
    private static final String TAG_MODAL = "modal";
    private static final String TAG_SEARCH = "search";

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
        findViewById(R.id.menu_closeButton).setOnClickListener(v -> showMenu(false, null));
        findViewById(R.id.main_menuButton).setOnClickListener(v -> showMenu(true, null));
        findViewById(R.id.menu_archiveButton).setOnClickListener(v -> showArchive(ArchiveFragment.ACTION_SHOW_ARCHIVE));
        findViewById(R.id.menu_merkzettelButton).setOnClickListener(v -> showArchive(ArchiveFragment.ACTION_SHOW_MERKZETTEL));
        findViewById(R.id.menu_themenSpecialButton).setOnClickListener(v -> showArchive(ArchiveFragment.ACTION_SHOW_THEMEN_SPECIAL));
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
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, BaseApp.get().getKioskFragment()).commitNow();
        if (App.get().initApp(false))
            showBlockingProgressDialog();
    }

    @Override
    public void onApplicationInitDone(AppState state) {
        hideBlockingProgressDialog();
        if (state.getStatusCode() == AppState.STATUS_FORCED_UPDATE) {
            launchForcedUpdateDialog(null, state.getMainJSON().getUpdateText(), state.getMainJSON().getAndroidStoreLink());
        } else if (state.getStatusCode() == AppState.STATUS_NETWORK_ERROR) {
            handleINIT_ERROR_NO_NETWORK();
        } else if (state.getStatusCode() == AppState.STATUS_LOADING_ERROR) {
            handleINIT_ERROR();
        } else if (state.getStatusCode() == AppState.STATUS_LOADED_FROM_CACHE) {
            handleINIT_OK_CACHED();
        }
    }

    /** opens the menu with its entries (action null), the region chooser ("showRegion") or the login ("showLogin"), or closes it */
    public void showMenu(boolean show, String action) {
        mMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        mEntriesMenu.setVisibility(action == null ? View.VISIBLE : View.GONE);
        mRegionMenu.setVisibility("showRegion".equals(action) ? View.VISIBLE : View.GONE);
        mLoginMenu.setVisibility("showLogin".equals(action) ? View.VISIBLE : View.GONE);
        if (show && "showRegion".equals(action))
            fillRegionMenu();
    }

    private void fillRegionMenu() {
        LinearLayout list = findViewById(R.id.menu_regionList);
        list.removeAllViews();
        for (final PdfGroup group : BaseApp.get().regionModel().getRegionGroups()) {
            Button button = new Button(this);
            button.setText(group.getName());
            button.setActivated(BaseApp.get().regionModel().isSelectedRegionPdfGroup(group));
            button.setOnClickListener(v -> {
                showMenu(false, null);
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
        Fragment archive = getCurrentFullscreenFragment();
        if (archive instanceof ArchiveFragment) {
            archive.setArguments(args);
        } else {
            archive = new ArchiveFragment();
            archive.setArguments(args);
            showModalFragment(archive);
        }
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    public Fragment getCurrentFullscreenFragment() {
        return getSupportFragmentManager().findFragmentByTag(TAG_FULLSCREEN);
    }

    public void hideFullscreenFragment() {
        runOnUiThread(() -> {
            Fragment f = getCurrentFullscreenFragment();
            if (f != null)
                getSupportFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
        });
    }

    /** a dialog fragment is shown as a dialog, another one over the whole screen */
    public void showModalFragment(Fragment fragment) {
        if (fragment instanceof DialogFragment)
            ((DialogFragment) fragment).show(getSupportFragmentManager(), TAG_MODAL);
        else
            getSupportFragmentManager().beginTransaction().add(R.id.main_fullscreen, fragment, TAG_FULLSCREEN).commit();
    }

    public void hideSearchFragment(boolean immediately) {
        Fragment search = getSupportFragmentManager().findFragmentByTag(TAG_SEARCH);
        if (search == null)
            return;
        if (immediately)
            getSupportFragmentManager().beginTransaction().remove(search).commitNowAllowingStateLoss();
        else
            getSupportFragmentManager().beginTransaction().remove(search).commit();
    }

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

    public void onDocumentClicked(PdfDocument doc, int pageIdx, Fragment origin) {
        onDocumentClicked(doc, null, pageIdx, origin);
    }

    /**
     * An issue was tapped: one the user may read opens if it is on the device, else it downloads (with the download
     * dialog); one without access shows the buy dialog (buying the parent issue of a supplement).
     */
    public void onDocumentClicked(PdfDocument doc, PdfDocument parentDoc, int pageIdx, Fragment origin) {
        if (doc == null)
            return;
        if (!App.get().abo().hasDocAccess(doc)) {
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
        runOnUiThread(() -> {
            PdfReader.Opener opener = preparePdfOpener(doc, -1, false);
            opener.getIntent().putExtra(MOLPdfReaderActivity.EXTRA_PDF_ARTICLE_ID_TAG, articleId);
            opener.open();
        });
    }

    @Override
    public PdfReader.Opener preparePdfOpener(PdfDocument doc, int startPageIdx, boolean startPageIdxIsRawIdx, boolean isPreviewMode) {
        PdfReader.Opener opener = super.preparePdfOpener(doc, startPageIdx, startPageIdxIsRawIdx, isPreviewMode);
        Intent intent = opener.getIntent();
        intent.putExtra(MOLPdfReaderActivity.EXTRA_GROUP_NAME, doc.getName());
        intent.putExtra(MOLPdfReaderActivity.EXTRA_COVER_URL, doc.getCoverUrl(true));
        intent.putExtra(MOLPdfReaderActivity.EXTRA_IS_BEILAGE, BaseApp.get().regionModel().isBeilage(doc.getGroup()));
        intent.putExtra("gaPdfTrackingLabel", GA.getDocumentTrackingLabel(doc));
        return opener;
    }

}
