/*
 * Shows one main issue from the selected region's PDF group with a date picker, plus two extra
 * sections filled either by Weekli web widgets or by paged RecyclerViews of related documents,
 * depending on the app's widget flags. onCreateView inflates one of three layouts and binds only
 * the views that layout holds. onResume builds the adapters, registers for app events and calls
 * reloadContent, which picks the main document and then calls reloadAdditionalContent to fill and
 * show or hide the extra sections. The shown release date and the newest known release date
 * survive recreation through the saved state.
 */
package com.obnomex.epaper;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.gui.PageControlLayout;
import com.obnomex.epaper.gui.PageSnapHelper;
import com.obnomex.epaper.gui.PagedLinearLayoutManager;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import de.weekli.weekliwebwidgets.services.WISBrochureService;
import de.weekli.weekliwebwidgets.services.WISPublicationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Listens both to app events through uiEvent and to clicks on the region and login buttons through
 * onClick.
 */
public class KioskFragment extends BaseFragment implements EvReceiver, View.OnClickListener {

    /**
     * Web views and RecyclerView parts are set only for the mode that uses them, so in any one
     * layout some of these fields stay null.
     */
    private WebView mProspectWebView;
    private View mSupplementsView;
    private WebView mSupplementsWebview;
    private View mAdditionalIssuesView;

    private RecyclerView mBeilageRecyclerView;
    private DocumentAdapter mBeilageAdapter;
    private PageControlLayout mBeilagePageControl;
    private View mBeilageProgressView;
    private View mBeilageView;

    private RecyclerView mSupplementRecyclerView;
    private DocumentAdapter mSupplementAdapter;
    private PageControlLayout mSupplementPageControl;
    private View mSupplementProgressView;

    private View mAdLayout;


    private MainDocumentHolder mMainDocumentHolder;
    private View mRegionButton;
    private Button mLoginButton;
    private FrameLayout mAdContainer;

    /**
     * Release date read back from saved state in onCreateView; reloadContent uses it once to
     * reselect that issue and then clears it.
     */
    private Date mRestoredDate = null;

    /**
     * Release date of the group's newest document as of the last reload; when a newer one appears,
     * the shown issue jumps to it.
     */
    private Date mLastDate = null;

    /**
     * Static, so it is built on the first onCreateView with that moment's format string and
     * default locale and then shared by every instance and both holder classes.
     */
    static SimpleDateFormat simpleDateFormat;

    private boolean mAdIsLoaded = false;

    private void loadWeekliProspects(PdfGroup grp) {
        try {
            String rg = "";
            // The weekliMapping parameter is a JSON object string whose keys are group ids as
            // decimal strings and whose values are region names for the widget.
            String mapJsonStr = (String) App.get().getState().getMainJSON().getParameters().get("weekliMapping");
            if (mapJsonStr != null) {
                JSONObject mapping = new JSONObject(mapJsonStr);
                // With no mapping or no entry for this group the region keeps its empty default.
                rg = mapping.optString(Integer.toString(grp.getGroupId()), rg);
            }
            // Loads the brochure widget into the web view found in the supplements section.
            WISBrochureService.getInstance().widget()
                    .activity(requireActivity())
                    .webView(mProspectWebView)
                    .attrFromQueryString("showTitle=true")
                    .region(rg)
                    .execute();
        } catch (Throwable e) {
            // Any exception, including one from a null group when a mapping is present, is only
            // printed, so the web view stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Same region lookup as loadWeekliProspects, but it loads the publication widget into the web
     * view held by the Beilage section.
     */
    private void loadWeekliSupplements(PdfGroup grp) {
        try {
            String rg = "";
            String mapJsonStr = (String) App.get().getState().getMainJSON().getParameters().get("weekliMapping");
            if (mapJsonStr != null) {
                JSONObject mapping = new JSONObject(mapJsonStr);
                rg = mapping.optString(Integer.toString(grp.getGroupId()), rg);
            }
            WISPublicationService.getInstance().widget()
                    .activity(requireActivity())
                    .webView(mSupplementsWebview)
                    .attrFromQueryString("showTitle=true")
                    .region(rg)
                    .execute();
            // Runs right after execute is issued and clears that web view's local and session
            // storage.
            mSupplementsWebview.evaluateJavascript("localStorage.clear(); sessionStorage.clear();", null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mMainDocumentHolder and the adapters in use, so it runs only after onCreateView and
     * onResume have set them up.
     */
    private void reloadAdditionalContent() {
        BaseRegionModel rm = BaseApp.get().regionModel();
        // In double Weekli mode the Beilage section is a web view and none of this list code runs,
        // so its visibility stays as the layout sets it.
        if (!BaseApp.get().hasDoubleWeekliWidget()) {
            List<PdfDocument> beilagen = rm.getBeilagenDocs(mMainDocumentHolder.getDocument());
            mBeilageAdapter.setDocuments(beilagen);
            if (beilagen != null && !beilagen.isEmpty()) {
                // Set section visible
                mBeilageView.setVisibility(View.VISIBLE);

                // only needed if we are not using Weekli
                if (mBeilageProgressView != null) {
                    // setDocuments keeps any non-empty list, so inside this branch the count is
                    // positive and the progress view ends up invisible.
                    if (mBeilageAdapter.getItemCount() > 0)
                        mBeilageProgressView.setVisibility(View.INVISIBLE);
                    else
                        mBeilageProgressView.setVisibility(View.VISIBLE);
                }
            } else {
                mBeilageView.setVisibility(View.GONE);
            }
        }

        // With a Weekli widget the supplements section is always shown, whatever documents the
        // region model holds.
        if (BaseApp.get().hasWeekliWidget()) {
            mSupplementsView.setVisibility(View.VISIBLE);
        } else {
            List<PdfDocument> prospekte = rm.getProspekteDocs(mMainDocumentHolder.getDocument());
            mSupplementAdapter.setDocuments(prospekte);
            if (prospekte != null && !prospekte.isEmpty()) {
                // Set section visible
                mSupplementsView.setVisibility(View.VISIBLE);

                // only needed if we are not using Weekli
                if (mSupplementAdapter.getItemCount() > 0)
                    mSupplementProgressView.setVisibility(View.INVISIBLE);
                else
                    mSupplementProgressView.setVisibility(View.VISIBLE);
            } else {
                mSupplementsView.setVisibility(View.GONE);
            }
        }

        // The shared wrapper is hidden only when both sections are GONE; for example in Weekli
        // mode the supplements section is visible, so the wrapper stays visible.
        if (mAdditionalIssuesView != null) {
            if (mSupplementsView.getVisibility() == View.GONE && mBeilageView.getVisibility() == View.GONE)
                mAdditionalIssuesView.setVisibility(View.GONE);
            else
                mAdditionalIssuesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the main document: the currently shown or restored day if the group still has it,
     * else the group's latest document, unless a newer latest issue has arrived since mLastDate.
     */
    private void reloadContent() {
        BaseRegionModel rm = BaseApp.get().regionModel();
        PdfGroup group = rm.getSelectedRegionPdfGroup();
        if (BaseApp.get().hasWeekliWidget()) {
            loadWeekliProspects(group);
            if (BaseApp.get().hasDoubleWeekliWidget()) {
                loadWeekliSupplements(group);
            }
        }

        PdfDocument currentDoc = null;
        // Default is to keep the day of the issue already on screen, so a reload after a region or
        // access event does not move the user.
        Date keepDate = mMainDocumentHolder.getDocument() != null ? mMainDocumentHolder.getDocument().getReleaseDateFull() : null;
        if (mRestoredDate != null)//Check if we restored Date
            keepDate = mRestoredDate;
        //check if we have a updated currentDoc
        if (mLastDate != null && group != null && group.getLatestDoc() != null && group.getLatestDoc().getReleaseDateFull().after(mLastDate))
            keepDate = null;
        // Cleared before use ends so a restored date applies to the first reload after recreation
        // only.
        mRestoredDate = null;//Invalidate restored Date
        if (group != null) {
            if (keepDate != null) {
                for (PdfDocument d : group.getDocuments()) {
                    // Compared by calendar day, not exact time, so a document whose release time
                    // changed within the same day is still found.
                    if (DateUtils.isSameDay(d.getReleaseDateFull(), keepDate)) {
                        currentDoc = d;
                        break;
                    }
                }
            }
            if (currentDoc == null)
                currentDoc = group.getLatestDoc();
            // Updated after the check above so the next reload compares against this latest date.
            if (group.getLatestDoc() != null)
                mLastDate = group.getLatestDoc().getReleaseDateFull();
        }

        List<PdfGroup> regionGroups = rm.getRegionGroups();
        // The region button is shown only when there is more than one region group to choose from.
        if (regionGroups.size() > 1) {
            mRegionButton.setVisibility(View.VISIBLE);
        } else {
            mRegionButton.setVisibility(View.GONE);
        }

        // currentDoc stays null when the region model has no selected group.
        mMainDocumentHolder.setPdfDocument(currentDoc);
        reloadAdditionalContent();
    }

    /**
     * Shows a popup list of every release date in the main document's group, anchored to anchor;
     * toggle is marked activated while the popup is open.
     */
    private void showCalendar(View anchor, final View toggle) {
        if (mMainDocumentHolder.getDocument() == null
                || mMainDocumentHolder.getDocument().getGroup() == null)
            return;
        //Inflate view from popup menu layout
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.kiosk_calendar_popup, null);

        //Get all dates from current group
        final List<Date> dates = new ArrayList<Date>();
        // Dates keep the order of the group's document list, with one row per document.
        PdfGroup grp = mMainDocumentHolder.getDocument().getGroup();
        for (PdfDocument doc : grp.getDocuments()) {
            dates.add(doc.getReleaseDateFull());
        }

        //Get listview and bind adapter
        ListView lv = view.findViewById(R.id.kiosk_calendar_listView);

        lv.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return dates.size();
            }

            @Override
            public Object getItem(int position) {
                return dates.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Uses the date's epoch milliseconds as row id.
                return dates.get(position).getTime();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.kiosk_calendar_item, parent, false);
                }
                TextView titleTextView = view.findViewById(R.id.kiosk_calendarItem_title);
                Date d = (Date) getItem(position);
                titleTextView.setText(simpleDateFormat.format(d));

                boolean isCurrent = false;
                // Uses exact Date equality, so only the row whose timestamp matches the shown
                // issue is disabled.
                if (mMainDocumentHolder.getDocument() != null && d.equals(mMainDocumentHolder.getDocument().getReleaseDateFull()))
                    isCurrent = true;
                view.setEnabled(!isCurrent);

                return view;
            }
        });
        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        int vertOff = getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical);
        int horOff = getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal);
        // Popup size and offsets come from dimension resources.
        PopupsHelper.AnchoredPopup anchoredPopup = BaseApp.get().popups().windowPopup(view, width, height, vertOff, horOff);
        final PopupWindow pw = anchoredPopup.build(getActivity(), anchor);
        // Tapping the popup's root view closes it without changing the issue.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                toggle.setActivated(false);
            }
        });
        // Also resets the toggle when the popup is closed by other means, such as touching outside
        // it.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                toggle.setActivated(false);
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Date d = (Date) parent.getAdapter().getItem(position);
                // Picks the group's document for that date and refreshes only the extra sections;
                // reloadContent is not called, so mLastDate is untouched.
                PdfDocument selectedDoc = mMainDocumentHolder.getDocument().getGroup().getDocumentByDate(d);
                mMainDocumentHolder.setPdfDocument(selectedDoc);
                reloadAdditionalContent();
                pw.dismiss();
                toggle.setActivated(false);
            }
        });
        //Display popup
        anchoredPopup.showAsDropdown(getActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Activated after showing so the toggle reflects the open popup until one of the listeners
        // above resets it.
        toggle.setActivated(true);
    }

    /**
     * Hidden without external SSO; otherwise the label reads logout when at least one external abo
     * exists and login when there are none.
     */
    private void updateLoginState() {
        if (mLoginButton != null) {
            if (!BaseApp.get().hasExternalSSO()) {
                mLoginButton.setVisibility(View.GONE);
            } else {
                List<ExternalAbo> abos = ExternalAbo.getAllAbos();
                if (!abos.isEmpty()) {
                    mLoginButton.setText(R.string.kiosk_logout_button);
                } else {
                    mLoginButton.setText(R.string.kiosk_login_button);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (mRegionButton == view) {
            //Show region selection menu
            getMainActivity().showMenu(true, "showRegion");
            // Tracked after the menu opens; the same call runs on every region button tap.
            BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", "Lokalausagbe w\u00e4hlen", null);
        } else if (mLoginButton == view) {
            final List<ExternalAbo> abos = ExternalAbo.getAllAbos();
            // No stored abos means the user is logged out, so the login menu opens instead of the
            // logout question.
            if (abos.isEmpty()) {
                //Let user navigate to login frame
                getMainActivity().showMenu(true, "showLogin");
            } else {
                //Logout user
                BaseApp.get().popups().newMsg(R.string.logout_question)
                        .setNegativeBtn(getString(R.string.nein), null)
                        .setPositiveBtn(getString(R.string.ja), new Runnable() {
                            @Override
                            public void run() {
                                // Logs out each abo from the list read when the button was tapped,
                                // only if the user confirms.
                                for (ExternalAbo a : abos) {
                                    a.logout();
                                }
                            }
                        }).show(getActivity());
            }
            // Tracked on every login button tap, before and independent of any answer to the
            // logout question.
            BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", "Anmelden", null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (simpleDateFormat == null)
            simpleDateFormat = new SimpleDateFormat(getString(R.string.kiosk_date_format), Locale.getDefault());

        View v;
        // Layout choice: double Weekli, single Weekli, or no Weekli; the ids looked up below must
        // exist in the chosen layout unless null-checked.
        if (BaseApp.get().hasWeekliWidget()) {
            if (BaseApp.get().hasDoubleWeekliWidget()) {
                v = inflater.inflate(R.layout.kiosk_fragment_double_weekli, container, false);
            } else {
                v = inflater.inflate(R.layout.kiosk_fragment, container, false);
            }
        } else {
            v = inflater.inflate(R.layout.kiosk_fragment_without_weekli, container, false);
        }

        // Main document item
        mMainDocumentHolder = new MainDocumentHolder(v.findViewById(R.id.kiosk_mainItem));

        //Buttons
        mRegionButton = v.findViewById(R.id.kiosk_regionButton);
        if (mRegionButton != null)
            mRegionButton.setOnClickListener(this);

        mLoginButton = v.findViewById(R.id.kiosk_loginButton);
        if (mLoginButton != null) {
            mLoginButton.setOnClickListener(this);
            if (!BaseApp.get().hasExternalSSO()) {
                mLoginButton.setVisibility(View.GONE);
            }
        }

        // Beilagen, Propekte headers
        mAdditionalIssuesView = v.findViewById(R.id.kiosk_addtionalIssuesLayout);
        mBeilageView = v.findViewById(R.id.kiosk_beilageLayout);
        // One snap helper per RecyclerView; the supplements branch below creates a fresh one
        // because a snap helper attaches to a single RecyclerView.
        PageSnapHelper snapHelper = new PageSnapHelper();
        if (BaseApp.get().hasDoubleWeekliWidget()) {
            // In double Weekli mode the Beilage section holds the supplements web view, which
            // loadWeekliSupplements fills.
            mSupplementsWebview = mBeilageView.findViewById(R.id.wvSupplement);
            mSupplementsWebview.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Beilagen RecyclerView
            mBeilageRecyclerView = v.findViewById(R.id.kiosk_beilageRecyclerView);
            mBeilageProgressView = v.findViewById(R.id.kiosk_beilageProgressBar);
            mBeilagePageControl = v.findViewById(R.id.kiosk_beilagePageControl);
            // The page control follows the RecyclerView's layout manager, which the layout must
            // declare as a PagedLinearLayoutManager or this cast fails.
            mBeilagePageControl.attachToLayoutManager((PagedLinearLayoutManager) mBeilageRecyclerView.getLayoutManager());
            snapHelper.attachToRecyclerView(mBeilageRecyclerView);
        }

        // Prospekte RecyclerView
        mSupplementsView = v.findViewById(R.id.kiosk_supplementsLayout);
        if (BaseApp.get().hasWeekliWidget()) {
            mProspectWebView = mSupplementsView.findViewById(R.id.wvBrochureWidget);
            mProspectWebView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mSupplementRecyclerView = v.findViewById(R.id.kiosk_supplementsRecyclerView);
            mSupplementProgressView = v.findViewById(R.id.kiosk_supplementsProgressBar);
            mSupplementPageControl = v.findViewById(R.id.kiosk_supplementsPageControl);
            mSupplementPageControl.attachToLayoutManager((PagedLinearLayoutManager) mSupplementRecyclerView.getLayoutManager());
            snapHelper = new PageSnapHelper();
            snapHelper.attachToRecyclerView(mSupplementRecyclerView);
        }

        //Ad View Layout
        mAdLayout = v.findViewById(R.id.kiosk_bottomLayout);
        mAdContainer = v.findViewById(R.id.kiosk_adViewContainer);

        // Dates come back as epoch milliseconds written by onSaveInstanceState; they are applied
        // on the next reloadContent.
        if (savedInstanceState != null && savedInstanceState.containsKey("mainDocDate"))
            mRestoredDate = new Date(savedInstanceState.getLong("mainDocDate"));

        if (savedInstanceState != null && savedInstanceState.containsKey("lastDate"))
            mLastDate = new Date(savedInstanceState.getLong("lastDate"));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the ad flag so a later view starts with no ad marked as loaded.
        mAdIsLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for the four events handled in uiEvent.
        EV.register("evAppInitDone", this);
        EV.register("evRegionChanged", this);
        EV.register("evLoginStateChanged", this);
        EV.register("evDocAccessUpdated", this);

        // Set Data

        if (mBeilageAdapter == null) {
            // Adapters outlive the view, so they are built once and reattached to each new
            // RecyclerView; they must exist before reloadContent, which calls setDocuments on
            // them.
            mBeilageAdapter = new DocumentAdapter(R.layout.kiosk_beilage_item);
        }
        if (mBeilageRecyclerView != null) {
            mBeilageRecyclerView.setAdapter(mBeilageAdapter);
        }


        // The supplements adapter is only needed without Weekli, the one case in which
        // reloadAdditionalContent uses it.
        if (!BaseApp.get().hasWeekliWidget()) {
            if (mSupplementAdapter == null) {
                mSupplementAdapter = new DocumentAdapter(R.layout.kiosk_supplement_item);
            }
            mSupplementRecyclerView.setAdapter(mSupplementAdapter);
        }

        // Update page
        reloadContent();

        //Update login state
        updateLoginState();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the shown issue's release date so a recreated fragment can reselect that day.
        if (mMainDocumentHolder != null
                && mMainDocumentHolder.getDocument() != null
                && mMainDocumentHolder.getDocument().getReleaseDateFull() != null)
            state.putLong("mainDocDate", mMainDocumentHolder.getDocument().getReleaseDateFull().getTime());
        if (mLastDate != null) {
            state.putLong("lastDate", mLastDate.getTime());
        }
    }

    @Override
    public boolean uiEvent(String evName, Object data) {
        // Events that arrive while the fragment is not attached are ignored and reported as false.
        if (!isAdded())
            return false;
        if (evName.equals("evAppInitDone")) {
            AppState state = (AppState) data;
            if (state == null) {
                return true;
            }
            // Reloads only for a load from network or cache; other status codes leave the page as
            // it is.
            if (state.getStatusCode() == AppState.STATUS_LOADED ||
                    state.getStatusCode() == AppState.STATUS_LOADED_FROM_CACHE) {
                reloadContent();
            }
        } else if (evName.equals("evRegionChanged")
                || evName.equals("evDocAccessUpdated")) {
            reloadContent();
        } else if (evName.equals("evLoginStateChanged")) {
            updateLoginState();
        }

        // Reports true only when the fragment is both resumed and visible.
        return isResumed() && isVisible();
    }

    /**
     * Row holder for the Beilage and supplements lists; it shows each document's name where the
     * base holder shows a date.
     */
    private class ListDocumentViewHolder extends PdfDocumentViewHolder {

        public ListDocumentViewHolder(View base) {
            super(base);
        }

        @Override
        protected String getDateText(PdfDocument doc) {
            return doc.getName();
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onViewClicked(View view) {
            try {
                // Opens the tapped document together with the current main document; errors are
                // printed so a failed open does not crash the list.
                getMainActivity().onDocumentClicked(getDocument(),
                        mMainDocumentHolder.getDocument(), -1, KioskFragment.this);
                BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", GA.getDocumentType(getDocument()), GA.getDocumentTrackingLabel(getDocument()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Holder for the large main issue; it adds the calendar button and date text as triggers for
     * showCalendar.
     */
    private class MainDocumentHolder extends PdfDocumentViewHolder {

        private View mCalendarButton;

        public MainDocumentHolder(View view) {
            super(view);
            mCalendarButton = view.findViewById(R.id.kiosk_mainCover_dateButton);
            if (mCalendarButton != null)
                mCalendarButton.setOnClickListener(this);
            // The date text opens the calendar only if the layout marks it clickable.
            if (mDateTextView != null && mDateTextView.isClickable())
                mDateTextView.setOnClickListener(this);
        }

        @Override
        protected String getDateText(PdfDocument doc) {
            return simpleDateFormat.format(doc.getReleaseDateFull());
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onClick(View view) {
            if (view == mCalendarButton || view == mDateTextView) {
                // The popup always anchors to the date text; the calendar button, when present,
                // takes the activated state instead.
                TextView anchor = mDateTextView;
                View toggle = mDateTextView;
                if (mCalendarButton != null) {
                    toggle = mCalendarButton;
                }
                showCalendar(anchor, toggle);
            } else if (view == mBuyButton) {
                // Buy taps keep the base behavior and add a purchase tracking event.
                super.onClick(view);
                BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", "Kaufen", null);
            } else {
                super.onClick(view);
                BaseApp.get().getGA().trackEvent("buttonClick", "Kiosk", GA.getDocumentType(getDocument()), GA.getDocumentTrackingLabel(getDocument()));
            }
        }

        @Override
        protected boolean bigCover(PdfDocument doc) {
            return true;
        }

        @Override
        public void onViewClicked(View view) {
            try {
                getMainActivity().onDocumentClicked(getDocument(), -1, KioskFragment.this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-type adapter for a list of documents, whose one view type is the item layout resource
     * id.
     */
    private class DocumentAdapter extends RecyclerView.Adapter {

        private List<PdfDocument> documents = new ArrayList<>();
        private int layoutResId;

        public DocumentAdapter(int layoutResId) {
            this.layoutResId = layoutResId;
            // Stable ids come from document ids, letting RecyclerView keep item views across
            // notifyDataSetChanged.
            this.setHasStableIds(true);
        }

        public PdfDocument getDocument(int pos) {
            // Out of range positions give null, which getItemId maps to NO_ID.
            if (pos >= 0 && pos < documents.size()) {
                return documents.get(pos);
            }
            return null;
        }


        public void bindDocument(ListDocumentViewHolder holder, int pos) {
            holder.setPdfDocument(getDocument(pos));
        }

        @Override
        public ListDocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // the view type is the item layout resource id
            View v = LayoutInflater.from(KioskFragment.this.getContext()).inflate(viewType, parent, false);
            return new ListDocumentViewHolder(v);
        }


        public void setDocuments(List<PdfDocument> newDocuments) {
            // Keeps a non-empty list as given; null or empty becomes a new empty list, so
            // getItemCount never sees null.
            if (newDocuments != null && newDocuments.size() > 0)
                documents = newDocuments;
            else
                documents = new ArrayList<>();
            // Full refresh, since the whole list may have been replaced.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return documents.size();
        }

        @Override
        public long getItemId(int position) {
            PdfDocument document = getDocument(position);
            return document != null ? document.getId() : RecyclerView.NO_ID;
        }

        @Override
        public synchronized int getItemViewType(int position) {
            // Every position has the same type, the layout id passed to the constructor.
            return layoutResId;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Safe cast because onCreateViewHolder only creates ListDocumentViewHolder instances.
            bindDocument((ListDocumentViewHolder) holder, position);
        }

    }

}
