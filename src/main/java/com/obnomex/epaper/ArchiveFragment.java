/*
 * Drives the archive screen, where five section buttons switch between newspaper issues, Beilagen,
 * supplements, Themen Specials and the Merkzettel child fragment; every section press goes through
 * selectContentType, which swaps the visible list, hands that section's filter to the
 * TMGSFilterController and calls reloadContent. reloadContent takes documents from the region
 * model and archive, narrows them by the controller's current filter and pushes them into
 * ArchiveAdapter; when the WIS widget is present, supplements and Beilagen instead come from the
 * WIS offline stores through WeekliAdapter. The per-section filters live in static fields, so they
 * outlast the fragment, and they can be persisted as JSON in shared preferences. Edit mode is read
 * from the done button's visibility, marked items collect in two sets, and CustomArchiveDeleteTask
 * deletes them and also drops bookmarks of deleted issues. The active section and edit mode
 * survive view recreation through saveState.
 */
package com.obnomex.epaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterController;
import com.obnomex.p4p.tmgs.TMGSFilterControllerDataProvider;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.util.DateUtils;
import com.obnomex.util.thumbs.ThumbsManager;

import de.weekli.weekliwebwidgets.services.WISBrochureDocument;
import de.weekli.weekliwebwidgets.services.WISBrochureService;
import de.weekli.weekliwebwidgets.services.WISDefinitions;
import de.weekli.weekliwebwidgets.services.WISDefinitions.ProductType;
import de.weekli.weekliwebwidgets.services.WISPublicationDocument;
import de.weekli.weekliwebwidgets.services.WISPublicationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/*
 * This fragment displays the archive view and the content lists for the different pdf doc types (Issues, Beilagen, Themen Specials, Supplements)
 * as well as the Merkzettel.
 */
public class ArchiveFragment extends BaseFragment implements View.OnClickListener, EvReceiver, ArchiveDeleteTask.ArchiveDeleteTaskListener, TMGSFilterController.Callback {

    /**
     * Argument key read by onResume and setArguments. Its value must equal one of the three
     * ACTION_ constants below, or no section is chosen. The key is removed once handled, so an
     * action runs only once.
     */
    public static final String EXTRA_ACTION   = "extraAction";
    public static final String ACTION_SHOW_MERKZETTEL = "showMerkzettel";
    public static final String ACTION_SHOW_ARCHIVE = "showArchive";
    public static final String ACTION_SHOW_THEMEN_SPECIAL = "showThemenSpecial";

    /**
     * Section codes stored under EXTRA_SECTION by saveState and switched on in onCreateView.
     * getMinAvailableDate reuses the same codes to pick which groups to scan.
     */
    private static final int SECTION_ISSUES = 0;
    private static final int SECTION_BEILAGE = 1;
    private static final int SECTION_SUPPLEMENTS = 2;
    private static final int SECTION_MERKZETTEL = 3;
    private static final int SECTION_THEMEN_SPECIAL = 4;
    private static final String EXTRA_SECTION = "section";
    private static final String EXTRA_EDIT_MODE = "editMode";

    /**
     * The per-section filters are static, so every instance of this fragment shares them and they
     * survive view and fragment recreation within the process. onFiltersChanged writes the slot of
     * the active section, and selectContentType hands that slot back to the filter controller.
     */
    private static TMGSFilter mIssuesFilter;
    private static TMGSFilter mBeilageFilter;
    private static TMGSFilter mSupplementsFilter;
    private static TMGSFilter mThemenSpecialFilter;

    
    private View              mIssuesButton;
    private View              mBeilageButton;
    private View              mThemenSpecialButton;
    private View              mSupplementsButton;
    private View              mMerkzettelButton;
    private View              mOptionsHeader;
    private TMGSFilterController   mFilterController;
    private View              mDateFilterBtn;
    private View              mOptionsFilterBtn;
    private View              mIssuesFilterBtn;

    private HorizontalScrollView mSectionsScrollView;
    private RecyclerView mArchiveRecyclerView;
    private BookmarksFragment mMerkzettelFragment;

    private ArchiveAdapter    mArchiveAdapter;
    private WeekliAdapter     mWeekliAdapter;

    private View              mEditButton;
    private View              mEditCenteredButton;
    private View              mEditDoneButton;
    private View              mEditCancelButton;
    private View              mEditSelectAllButton;

    private View              mEmptyView;
    private TextView          mEmptyViewInfoText;
    /**
     * Stays empty. It is passed to ArchiveAdapter.updateItems to clear the regular list while
     * WeekliAdapter is attached.
     */
    private final List<PdfDocument> mEmptyListOfIssues = new ArrayList<>();
    /**
     * Created once in onCreateView from a string resource and then shared by every
     * ArchiveItemViewHolder for the release date text. It is null until the first view has been
     * built.
     */
    static SimpleDateFormat simpleDateFormat = null;
    /**
     * Holds the bundle captured in onDestroyView. onCreateView prefers it over the system-saved
     * bundle and clears it after use, and onSaveInstanceState returns it while no new view exists.
     */
    private Bundle savedState = null;

    /**
     * Documents ticked in ArchiveAdapter rows during edit mode. ArchiveItemViewHolder.isMarked
     * matches entries by document id.
     */
    private final HashSet<PdfDocument> mMarkedForDelete = new HashSet<PdfDocument>();
    /**
     * IDs of ticked WIS offline documents (brochures or publications) from WeekliAdapter rows,
     * handed to CustomArchiveDeleteTask on confirmation.
     */
    private final HashSet<Integer> mSupplementIdsMarkedForDelete = new HashSet<Integer>();


    // used to reset merkzettel filter if filterSelection was really done
    private boolean shouldResetMerkzettel = false;

    /*
     * Build view and initialise data.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created lazily, once per process, so the pattern and the device locale are fixed at the
        // first view creation.
        if(simpleDateFormat == null){
            simpleDateFormat = new SimpleDateFormat(getString(R.string.archive_date_format), Locale.getDefault());
        }
        View mainView = inflater.inflate(R.layout.archive_fragment, container, false);

        mIssuesButton     = mainView.findViewById(R.id.archive_issuesButton);
        mIssuesButton.setOnClickListener(this);
        mBeilageButton    = mainView.findViewById(R.id.archive_beilageButton);
        mBeilageButton.setOnClickListener(this);
        mThemenSpecialButton    = mainView.findViewById(R.id.archive_ThemenSpecialButton);
        mThemenSpecialButton.setOnClickListener(this);
        mSupplementsButton     = mainView.findViewById(R.id.archive_supplementsButton);
        mSupplementsButton.setOnClickListener(this);
        mMerkzettelButton     = mainView.findViewById(R.id.archive_merkzettelButton);
        mMerkzettelButton.setOnClickListener(this);

        mOptionsHeader = mainView.findViewById(R.id.tmgsOptionsHeader);
        mSectionsScrollView = mainView.findViewById(R.id.sectionLayout_scroll);
        mArchiveRecyclerView = mainView.findViewById(R.id.archive_archiveRecyclerView);
        // The Merkzettel list is a child fragment looked up by id. selectContentType toggles its
        // view rather than replacing it.
        mMerkzettelFragment = (BookmarksFragment) getChildFragmentManager().findFragmentById(R.id.archive_merkzettelFragment);
        mEmptyView     = mainView.findViewById(R.id.archive_emptyLayout);
        mEmptyViewInfoText = mainView.findViewById(R.id.archive_emptyLayout_infoText);

        mDateFilterBtn = mainView.findViewById(R.id.tmgsFilterBtnDates);
        mIssuesFilterBtn = mainView.findViewById(R.id.tmgsFilterBtnIssues);
        mOptionsFilterBtn = mainView.findViewById(R.id.tmgsFilterBtnOptions);

        mEditButton       = mainView.findViewById(R.id.archive_editButton);
        mEditButton.setOnClickListener(this);
        mEditCenteredButton = mainView.findViewById(R.id.archive_editButton_centered);
        mEditCenteredButton.setOnClickListener(this);
        mEditCancelButton = mainView.findViewById(R.id.archive_editCancelButton);
        mEditCancelButton.setOnClickListener(this);
        mEditDoneButton   = mainView.findViewById(R.id.archive_editDoneButton);
        mEditDoneButton.setOnClickListener(this);
        mEditSelectAllButton = mainView.findViewById(R.id.archive_editSelectAllButton);
        mEditSelectAllButton.setOnClickListener(this);

        // The controller owns the filter UI inside the main view and reports changes back through
        // onFiltersChanged. The data provider below tells it which date range and which groups can
        // be searched.
        mFilterController = new TMGSFilterController((ViewGroup) mainView, this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterControllerDataProvider() {

            @Override
            public Date getMaxSearchDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public Date getMinSearchDate() {
                // Starts at the current time and lowers it to any earlier release date among the
                // merged documents of all region groups. With no documents the range therefore
                // ends at now. This is the same scan as the issues branch of getMinAvailableDate.
                Date minDate = new Date();
                for (PdfGroup group : BaseApp.get().regionModel().getRegionGroups()) {
                    if (group != null) {
                        List<PdfDocument> listOfIssues = App.get().archive().getDocumentsMerged(group, group.getDocuments(), true, null);
                        for(PdfDocument doc : listOfIssues){
                            if(doc.getReleaseDateFull().before(minDate)){
                                minDate = doc.getReleaseDateFull();
                            }
                        }
                    }
                }
                return minDate;
            }

            @Override
            public List<PdfGroup> getSearchablePdfGroups() {
                return BaseApp.get().regionModel().getRegionGroups();
            }

            @Override
            public String getSelectableDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });
        // Fills any still-null static filter with a stored or default filter without clearing the
        // others. It must run before a section is selected, because selectContentType passes these
        // filters to the controller.
        resetFilters(false);

        // restore saved state
        if (savedInstanceState != null && this.savedState == null) {
            // A bundle left in the field by onDestroyView wins over the system bundle, since it
            // reflects the last view this instance actually showed.
            this.savedState = savedInstanceState.getBundle("savedBundle");
        }
        if (this.savedState != null) {

            // The default 0 is SECTION_ISSUES. An unknown code matches no case, so nothing is
            // activated here, and onResume then falls back to issues.
            int section = this.savedState.getInt(EXTRA_SECTION, 0);
            switch (section) {
                case SECTION_ISSUES:
                    selectContentType(mIssuesButton);
                    break;

                case SECTION_BEILAGE:
                    selectContentType(mBeilageButton);
                    break;

                case SECTION_SUPPLEMENTS:
                    selectContentType(mSupplementsButton);
                    break;

                case SECTION_THEMEN_SPECIAL:
                    selectContentType(mThemenSpecialButton);
                    break;

                case SECTION_MERKZETTEL:
                    selectContentType(mMerkzettelButton);
                    break;

            }
            // Must follow the section selection, because setEditMode picks which buttons to show
            // from the active section.
            setEditMode(this.savedState.getBoolean(EXTRA_EDIT_MODE, false));

        } else {
            setEditMode(false);
        }
        // Cleared so that a later onSaveInstanceState builds a fresh bundle from the live buttons.
        this.savedState = null;

        return mainView;
    }


      
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // save state for later restore
        savedState = saveState();
    }

    /**
     * Called by the filter controller. It stores the new filter in the static slot of the active
     * section; the Merkzettel has no slot here. It may then persist the filter, and it reloads the
     * list at once.
     */
    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        if (mIssuesButton.isActivated()) {
            mIssuesFilter = filter;
        } else if (mBeilageButton.isActivated()) {
            mBeilageFilter = filter;
        } else if (mSupplementsButton.isActivated()) {
            mSupplementsFilter = filter;
        } else if (mThemenSpecialButton.isActivated()) {
            mThemenSpecialFilter = filter;
        }
        // On the first change while storing is off, a yes/no popup offers to switch storing on.
        // The shown flag is written immediately, whatever the user answers, so the popup appears
        // at most once. Answering yes enables storing and saves this filter through the editor
        // captured here. Once storing is on, every later change is saved directly.
        boolean storeFilterEnabled = App.getPreferences().getBoolean("prefStoreFilter", false);
        if (!storeFilterEnabled && !App.getPreferences().getBoolean("prefStoreFilterPopupShowed",false)) {
            final SharedPreferences.Editor edit = App.editPreferences();
            BaseApp.get().popups().newMsg(R.string.storeFilter_popupMsg).setTitle(R.string.storeFilter_popupTitle)
                    .setNegativeBtn(getString(R.string.nein), null)
                    .setPositiveBtn(getString(R.string.ja), new Runnable() {
                        @Override
                        public void run() {
                            edit.putBoolean("prefStoreFilter", true);
                            edit.apply();
                            saveFilter(filter);
                        }
                    }).show(getActivity());
            edit.putBoolean("prefStoreFilterPopupShowed", true);
            edit.apply();
        } else if (storeFilterEnabled) {
            // storing the filter settings is enabled, so just save them in this case.
            saveFilter(filter);
        }
        // Runs at once rather than after the popup is answered, so the list reflects the new
        // filter even while the popup is open.
        reloadContent();
    }

    /**
     * Serialises the filter as JSON under a preference key chosen by the active section;
     * resetFilters reads the same four keys back. If none of these four sections is active, the
     * editor is applied with no change.
     */
    private void saveFilter(TMGSFilter filter) {
        String filterJson = filter.toJSONObject().toString();
        SharedPreferences.Editor edit = App.editPreferences();
        if (mIssuesButton.isActivated()) {
            edit.putString("prefStoreFilterZeitung", filterJson);
        } else if (mBeilageButton.isActivated()) {
            edit.putString("prefStoreFilterBeilage", filterJson);
        } else if (mSupplementsButton.isActivated()) {
            edit.putString("prefStoreFilterProspekte", filterJson);
        } else if (mThemenSpecialButton.isActivated()) {
            edit.putString("prefStoreFilterThemenSpecial", filterJson);
        }
        edit.apply();
    }

    /**
     * With withMerkzettel true, all four static filters are dropped first, and the Merkzettel
     * filter reset is deferred to the next onResume through shouldResetMerkzettel. When storing is
     * enabled, stored JSON then overrides each section's filter. Any slot still null gets a
     * default whose start date is the earliest available date.
     */
    public void resetFilters(boolean withMerkzettel) {
        if (withMerkzettel) {
            mIssuesFilter = null;
            mBeilageFilter = null;
            mSupplementsFilter = null;
            mThemenSpecialFilter = null;
        }

        // A missing key or unparsable JSON leaves the slot as it was, null or the previous filter,
        // because every throwable is swallowed. The null checks further down then supply a
        // default.
        if (App.getPreferences().getBoolean("prefStoreFilter", false)) {
            String oldSettings = App.getPreferences().getString("prefStoreFilterZeitung", null);
            if (oldSettings != null) {
                try {
                    JSONObject filterJson = new JSONObject(oldSettings);
                    mIssuesFilter = new TMGSFilter(filterJson);
                } catch (Throwable ignored) {
                }
            }
            oldSettings = App.getPreferences().getString("prefStoreFilterBeilage", null);
            if (oldSettings != null) {
                try {
                    JSONObject filterJson = new JSONObject(oldSettings);
                    mBeilageFilter = new TMGSFilter(filterJson);
                } catch (Throwable ignored) {
                }
            }
            oldSettings = App.getPreferences().getString("prefStoreFilterProspekte", null);
            if (oldSettings != null) {
                try {
                    JSONObject filterJson = new JSONObject(oldSettings);
                    mSupplementsFilter = new TMGSFilter(filterJson);
                } catch (Throwable ignored) {
                }
            }
            oldSettings = App.getPreferences().getString("prefStoreFilterThemenSpecial", null);
            if (oldSettings != null) {
                try {
                    JSONObject filterJson = new JSONObject(oldSettings);
                    mThemenSpecialFilter= new TMGSFilter(filterJson);
                } catch (Throwable ignored) {
                }
            }
        }

        // Issues always get a start date, even when no documents exist; getMinAvailableDate then
        // yields the current time.
        if (mIssuesFilter == null) {
            TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder().setStartDate(getMinAvailableDate(SECTION_ISSUES)).assumeCurrentDateSetupIsDefault();
            mIssuesFilter = filterBuilder.build();
        }

        // For Beilagen, supplements and Themen Specials a start date is set only if the group
        // holds at least one document; otherwise the builder's own defaults apply. The last
        // element serves only as a presence check.
        if(mBeilageFilter == null) {
            PdfDocument latestBeilage = null;
            if (BaseApp.get().regionModel() != null) {
                PdfGroup beilageGroup = BaseApp.get().regionModel().getBeilageGroup();
                if (beilageGroup != null && beilageGroup.getDocuments() != null && beilageGroup.getDocuments().size() >0) {
                    latestBeilage = beilageGroup.getDocuments().lastElement();
                }
            }
            TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder();
            if(latestBeilage != null) {
                filterBuilder.setStartDate(getMinAvailableDate(SECTION_BEILAGE)).assumeCurrentDateSetupIsDefault();
            }
            mBeilageFilter = filterBuilder.build();
        }
        if (mSupplementsFilter == null) {
            PdfDocument latestSupplements = null;
            if (BaseApp.get().regionModel() != null) {
                PdfGroup prospekteGroup = BaseApp.get().regionModel().getProspekteGroup();
                if (prospekteGroup != null && prospekteGroup.getDocuments() != null && prospekteGroup.getDocuments().size() > 0) {
                    latestSupplements = prospekteGroup.getDocuments().lastElement();
                }
            }
            TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder();
            if (latestSupplements != null) {
                filterBuilder.setStartDate(getMinAvailableDate(SECTION_SUPPLEMENTS)).assumeCurrentDateSetupIsDefault();
            }
            mSupplementsFilter = filterBuilder.build();
        }
        if (mThemenSpecialFilter == null) {
            PdfDocument latestThemenSpecial = null;
            if (BaseApp.get().regionModel() != null) {
                PdfGroup themenSpecialGroup = BaseApp.get().regionModel().getThemenSpecialGroup();
                if (themenSpecialGroup != null && themenSpecialGroup.getDocuments() != null && themenSpecialGroup.getDocuments().size() > 0) {
                    latestThemenSpecial= themenSpecialGroup.getDocuments().lastElement();
                }
            }
            TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder();
            if (latestThemenSpecial != null) {
                filterBuilder.setStartDate(getMinAvailableDate(SECTION_THEMEN_SPECIAL)).assumeCurrentDateSetupIsDefault();
            }
            mThemenSpecialFilter = filterBuilder.build();
        }

        if (withMerkzettel) {
            shouldResetMerkzettel = true;
        }

    }

    /**
     * Starts at the current time and lowers it to any earlier release date found among the
     * section's merged documents, so with no documents it returns now. For example, documents
     * released three and ten days ago give the date ten days ago. Unknown codes go through the
     * issues branch via default.
     */
    private Date getMinAvailableDate(int contentType) {
        Date minDate = new Date();
        switch (contentType) {
            case SECTION_ISSUES:
            default:
                for (PdfGroup pdfGroup : BaseApp.get().regionModel().getRegionGroups()) {
                    if (pdfGroup != null) {
                        List<PdfDocument> listOfIssues = App.get().archive().getDocumentsMerged(pdfGroup, pdfGroup.getDocuments(), true, null);
                        for(PdfDocument doc : listOfIssues){
                            if(doc.getReleaseDateFull().before(minDate)){
                                minDate = doc.getReleaseDateFull();
                            }
                        }
                    }
                }
                break;
            // This case has no break: the Themen Special scan continues into the Beilage case, so
            // the result is the earlier of the two groups' minimums.
            case SECTION_THEMEN_SPECIAL:
                PdfGroup themenSpecialGroup = BaseApp.get().regionModel().getThemenSpecialGroup();
                if (themenSpecialGroup != null) {
                    List<PdfDocument> listOfIssues = App.get().archive().getDocumentsMerged(themenSpecialGroup, themenSpecialGroup.getDocuments(), true, null);
                    for (PdfDocument doc : listOfIssues) {
                        if (doc.getReleaseDateFull().before(minDate)) {
                            minDate = doc.getReleaseDateFull();
                        }
                    }
                }
                // the Beilage documents are taken into account as well
            case SECTION_BEILAGE:
                PdfGroup beilageGroup = BaseApp.get().regionModel().getBeilageGroup();
                if(beilageGroup != null) {
                    List<PdfDocument> listOfBeilagen = App.get().archive().getDocumentsMerged(beilageGroup, beilageGroup.getDocuments(), true, null);
                    for (PdfDocument doc : listOfBeilagen) {
                        // A Beilage counts only if the region model finds at least one parent
                        // document for it, and a lookup that throws is skipped. This matches the
                        // parent check reloadContent applies when listing Beilagen.
                        if (doc.getReleaseDateFull().before(minDate)) {
                            try {
                                List<PdfDocument> parentIssues = BaseApp.get().regionModel().getParentDocs(doc);
                                if (parentIssues != null && parentIssues.size() > 0) {
                                    minDate = doc.getReleaseDateFull();
                                }
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                }
                break;
            case SECTION_SUPPLEMENTS:
                PdfGroup prospekteGroup = BaseApp.get().regionModel().getProspekteGroup();
                if(prospekteGroup != null) {
                    List<PdfDocument> listOfIssues = App.get().archive().getDocumentsMerged(prospekteGroup, prospekteGroup.getDocuments(), true, null);
                    for (PdfDocument doc : listOfIssues) {
                        if (doc.getReleaseDateFull().before(minDate)) {
                            try {
                                // Supplements use the same parent-document rule as Beilagen above
                                // when they lower the minimum date.
                                List<PdfDocument> parentIssues = BaseApp.get().regionModel().getParentDocs(doc);
                                if (parentIssues != null && parentIssues.size() > 0) {
                                    minDate = doc.getReleaseDateFull();
                                }
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                }
                break;
        }
        return minDate;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is created once per fragment instance. It is reattached only when the
        // recycler view has none, since reloadContent may have attached WeekliAdapter instead.
        if(mArchiveAdapter == null){
            mArchiveAdapter = new ArchiveAdapter();
        }

        if(mArchiveRecyclerView.getAdapter() == null){
            mArchiveRecyclerView.setAdapter(mArchiveAdapter);
        }

        // Handles an action that arrived in the arguments before the fragment was visible;
        // setArguments covers the visible case. Removing the key stops the same action from
        // reapplying on every resume.
        if(getArguments() != null && getArguments().getString(EXTRA_ACTION) != null){
            if(getArguments().getString(EXTRA_ACTION).equals(ACTION_SHOW_MERKZETTEL)){
                selectContentType(mMerkzettelButton);
            } else
            if (getArguments().getString(EXTRA_ACTION).equals(ACTION_SHOW_ARCHIVE)) {
               selectContentType(mIssuesButton);
            } else if (getArguments().getString(EXTRA_ACTION).equals(ACTION_SHOW_THEMEN_SPECIAL)) {
                selectContentType(mThemenSpecialButton);
            }
            getArguments().remove(EXTRA_ACTION);
        }
        // Falls back to issues when no section is active, such as on a first start with neither
        // saved state nor action.
        if(!mIssuesButton.isActivated()
                && !mBeilageButton.isActivated()
                && !mSupplementsButton.isActivated()
                && !mMerkzettelButton.isActivated()
                && !mThemenSpecialButton.isActivated())
        {
            selectContentType(mIssuesButton);
        }

        // These events reach uiEvent. reloadContent follows because the archive may have changed
        // while the fragment was paused.
        EV.register("evAppInitDone", this);
        EV.register("evArchivDeleteTaskDone", this);
        EV.register("evOldIssuesAutoDeleteTaskDone", this);
        EV.register("evDocAccessUpdated", this);


        reloadContent();
        // reset the Merkzettel filter if requested
        if(shouldResetMerkzettel && mMerkzettelFragment != null){
            mMerkzettelFragment.resetFilters(new TMGSFilter.Builder().build());
        }
        // Cleared on every resume, so a reset requested by resetFilters(true) is applied at most
        // once.
        shouldResetMerkzettel = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // While no view exists, the bundle captured in onDestroyView is used instead of reading
        // the button state.
        savedInstanceState.putBundle("savedBundle", this.savedState != null ? this.savedState : saveState());
    }

    @Override
    public void hideKeyboard() {    }

    /**
     * Records the active section and the edit mode. If no section button is active, EXTRA_SECTION
     * is left out and onCreateView's default 0 (issues) applies.
     */
    private Bundle saveState() {
        Bundle bundle = new Bundle();
        if (mIssuesButton.isActivated()) {
            bundle.putInt(EXTRA_SECTION, SECTION_ISSUES);
        } else if (mBeilageButton.isActivated()) {
            bundle.putInt(EXTRA_SECTION, SECTION_BEILAGE);
        } else if (mSupplementsButton.isActivated()) {
            bundle.putInt(EXTRA_SECTION, SECTION_SUPPLEMENTS);
        } else if(mMerkzettelButton.isActivated()) {
            bundle.putInt(EXTRA_SECTION, SECTION_MERKZETTEL);
        } else if(mThemenSpecialButton.isActivated()) {
            bundle.putInt(EXTRA_SECTION, SECTION_THEMEN_SPECIAL);
        }
        bundle.putBoolean(EXTRA_EDIT_MODE, isEditMode());
        return bundle;
    }


    /**
     * Pressing the already active button returns early, so repeated presses neither scroll nor
     * reload. Otherwise it deactivates all five buttons and scrolls the strip to the chosen one.
     * It hides the options header until reloadContent finds items, switches between the Merkzettel
     * and the list, and installs the section's filter.
     */
    private void selectContentType(View button) {
     if(button.isActivated()){
        return;
     }

     mIssuesButton    .setActivated(false);
     mBeilageButton   .setActivated(false);
     mSupplementsButton.setActivated(false);
     mMerkzettelButton.setActivated(false);
     mThemenSpecialButton.setActivated(false);

     if (mSectionsScrollView != null) {
        // Example: a button at x = 300 with a left padding of 16 scrolls the strip to 284, so the
        // button's left edge sits at the padding.
        int buttonLeft = (int) button.getX();
        int scrollX = buttonLeft - mSectionsScrollView.getPaddingLeft();
        mSectionsScrollView.smoothScrollTo(scrollX, 0);
     }
     button.setActivated(true);
     setOptionsVisibility(false);
     
     if(button == mMerkzettelButton){
        // Relies on the child fragment found in onCreateView already having a view.
        mMerkzettelFragment.getView().setVisibility(View.VISIBLE);
        mArchiveRecyclerView.setVisibility(View.GONE);
     } else {
        mMerkzettelFragment.getView().setVisibility(View.GONE);
        mArchiveRecyclerView.setVisibility(View.VISIBLE);
		
		if (button == mIssuesButton) {
            // In edit mode the issues filter button stays INVISIBLE rather than GONE. It must be
            // set before updateOptionsFilterButton, which reads this visibility to place the
            // options button.
            mIssuesFilterBtn.setVisibility(isEditMode() ? View.INVISIBLE : View.VISIBLE);
        } else {
            mIssuesFilterBtn.setVisibility(View.GONE);
        }
        updateOptionsFilterButton();
		
		if (button == mIssuesButton) {
           // Handing the stored filter back to the controller makes reloadContent below read this
           // section's filter as the current one.
           mFilterController.setFilter(mIssuesFilter, false);
        } else if (button == mBeilageButton) {
           mFilterController.setFilter(mBeilageFilter, false);
        } else if (button == mSupplementsButton) {
           mFilterController.setFilter(mSupplementsFilter, false);
        } else if (button == mThemenSpecialButton) {
           mFilterController.setFilter(mThemenSpecialFilter, false);
        }
        reloadContent();
     }
     // Reapplies the button visibility for the new section while keeping the current mode, since
     // WIS-backed sections show a different set of buttons.
     setEditMode(isEditMode()); 
    }

    /**
     * Does nothing until onResume has created the adapter and the controller holds a filter.
     */
    private void reloadContent(){
        if(mArchiveAdapter == null || mFilterController.getCurrentFilter() == null){
            return;
        }
        // With the WIS widget present, supplements and Beilagen come from the WIS offline stores
        // instead of the archive: the regular adapter is emptied, and WeekliAdapter is attached
        // and filled. The date and option filters are not applied to these lists.
        if (BaseApp.get().hasWeekliWidget() && mSupplementsButton.isActivated()) {
            if (mWeekliAdapter == null) {
                mWeekliAdapter = new WeekliAdapter();
            }
            mArchiveRecyclerView.setAdapter(mWeekliAdapter);
            // Emptying the regular list here means that select-all in these sections adds no
            // PdfDocuments to mMarkedForDelete.
            mArchiveAdapter.updateItems(mEmptyListOfIssues);
            mWeekliAdapter.loadWeekliSupplements();

            setOptionsVisibility(mWeekliAdapter.getItemCount() > 0);
            mEmptyViewInfoText.setText(getString(R.string.archive_empty_prospekte));
            mEmptyView.setVisibility(mWeekliAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        } else if (BaseApp.get().hasWeekliWidget() && mBeilageButton.isActivated()) {
            if (mWeekliAdapter == null) {
                mWeekliAdapter = new WeekliAdapter();
            }
            mArchiveRecyclerView.setAdapter(mWeekliAdapter);
            mArchiveAdapter.updateItems(mEmptyListOfIssues);
            mWeekliAdapter.setBeilagen();

            setOptionsVisibility(mWeekliAdapter.getItemCount() > 0);
            mEmptyViewInfoText.setText(getString(R.string.archive_empty_prospekte));
            mEmptyView.setVisibility(mWeekliAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        } else {
            // Collects the active section's documents from the region model. It keeps those whose
            // release time lies within the filter's start and end dates; both ends are inclusive,
            // since only dates strictly before the start or after the end are skipped. The result
            // goes to ArchiveAdapter, which applies the option filter and the sort.
            mArchiveRecyclerView.setAdapter(mArchiveAdapter);
            List<Integer> selectedGroupsIds = mFilterController.getCurrentFilter().getSelectedPdfGroupsIds();
            Date startDate = mFilterController.getCurrentFilter().getStartDate();
            Date endDate = mFilterController.getCurrentFilter().getEndDate();
            List<PdfDocument> selectedItems = new ArrayList<PdfDocument>();
            ArchiveModel archive = App.get().archive();
            boolean doDateFilter = true;
            PdfGroup prospekteGroup;
            PdfGroup beilageGroup;
            PdfGroup themenSpecialGroup;
            if (mIssuesButton.isActivated()) {
                ArrayList<PdfGroup> pdfGroups = new ArrayList<PdfGroup>();

                if(BaseApp.get().regionModel().getRegionGroups() != null){
                    pdfGroups.addAll(BaseApp.get().regionModel().getRegionGroups());
                }
                for (PdfGroup pdfGroup : pdfGroups) {
                    // Only issues honour the filter's group selection. A group whose id is not
                    // among the selected ids contributes nothing.
                    if (pdfGroup != null && selectedGroupsIds.contains(pdfGroup.getGroupId())) {
                        List<PdfDocument> listOfIssues = archive.getDocumentsMerged(pdfGroup, pdfGroup.getDocuments(), true, null);

                        for (PdfDocument doc : listOfIssues) {
                            if (doc.getReleaseDateFull().before(startDate) || doc.getReleaseDateFull().after(endDate)) {
                                continue;
                            }
                            selectedItems.add(doc);
                        }
                    }
                }
            } else if (mBeilageButton.isActivated()) {
                beilageGroup = BaseApp.get().regionModel().getBeilageGroup();
                if (beilageGroup != null) {
                    List<PdfDocument> listOfDocs = archive.getDocumentsMerged(beilageGroup, beilageGroup.getDocuments(), true, null);
                    for(PdfDocument doc : listOfDocs){
                        if(doc.getReleaseDateFull().before(startDate) || doc.getReleaseDateFull().after(endDate)){
                            continue;
                        }
                        try {
                            // Beilagen without any parent document are left out, and so is a
                            // document whose lookup throws.
                            List<PdfDocument> parentIssues = BaseApp.get().regionModel().getParentDocs(doc);
                            if (parentIssues != null && parentIssues.size() > 0) {
                                selectedItems.add(doc);
                            }
                        } catch (Throwable ignore) {
                        }
                    }
                }
            } else if (mSupplementsButton.isActivated()) {
                prospekteGroup = BaseApp.get().regionModel().getProspekteGroup();
                if (prospekteGroup != null) {
                    List<PdfDocument> listOfDocs = archive.getDocumentsMerged(prospekteGroup, prospekteGroup.getDocuments(), true, null);
                    for(PdfDocument doc : listOfDocs){
                        if(doc.getReleaseDateFull().before(startDate) || doc.getReleaseDateFull().after(endDate)){
                            continue;
                        }
                        selectedItems.add(doc);
                    }
                }
            } else if (mThemenSpecialButton.isActivated()) {
                themenSpecialGroup = BaseApp.get().regionModel().getThemenSpecialGroup();
                if (themenSpecialGroup != null) {
                    List<PdfDocument> listOfIssues = archive.getDocumentsMerged(themenSpecialGroup, themenSpecialGroup.getDocuments(), true, null);
                    for (PdfDocument doc : listOfIssues) {
                        if (doc.getReleaseDateFull().before(startDate) || doc.getReleaseDateFull().after(endDate)) {
                            continue;
                        }
                        selectedItems.add(doc);
                    }
                }
            } else {
                // The Merkzettel section lands here. The list is emptied, but the empty view is
                // left as it was, since the child fragment shows its own content.
                doDateFilter = false;
            }
            // In this branch the header is only switched on, never off; selectContentType hides it
            // before each section change. It depends on selectedItems before the option filter in
            // updateItems, so the header can be visible over an empty list, and the user can still
            // change the option.
            if (!selectedItems.isEmpty()) {
                setOptionsVisibility(true);
            }
            mArchiveAdapter.updateItems(selectedItems);
            
            // The empty view follows the adapter's count after option filtering, not the size of
            // selectedItems.
            if (doDateFilter) {
                if (mArchiveAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyViewInfoText.setText(getString(R.string.archive_empty));
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * When the fragment is already on screen, an action in new arguments switches the section at
     * once. Otherwise the arguments wait for onResume. getArguments() here returns the bundle just
     * set.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if(getView() != null && isVisible() && args != null && args.getString(EXTRA_ACTION) != null){
            if(args.getString(EXTRA_ACTION).equals(ACTION_SHOW_MERKZETTEL)){
                selectContentType(mMerkzettelButton);
            } else
            if(args.getString(EXTRA_ACTION).equals(ACTION_SHOW_ARCHIVE)){
                selectContentType(mIssuesButton);
            } else if (args.getString(EXTRA_ACTION).equals(ACTION_SHOW_THEMEN_SPECIAL)) {
                selectContentType(mThemenSpecialButton);
            }
            getArguments().remove(EXTRA_ACTION);
        }
    }
    
    
    
    /**
     * Section buttons delegate to selectContentType; the remaining buttons drive edit mode.
     */
    @Override
    public void onClick(View v) {
        if(v == mIssuesButton){
            selectContentType(mIssuesButton);
        } else
        if(v == mBeilageButton){
            selectContentType(mBeilageButton);
        } else
        if(v == mThemenSpecialButton){
            selectContentType(mThemenSpecialButton);
        } else
        if(v == mSupplementsButton){
            selectContentType(mSupplementsButton);
        } else
        if(v == mMerkzettelButton){
            selectContentType(mMerkzettelButton);
        } else
        if(v == mEditButton || v == mEditCenteredButton){
            // Edit mode starts with nothing marked. Both adapters are redrawn so that their rows
            // show or hide checkboxes.
            mMarkedForDelete.clear();
            setEditMode(true);
            mArchiveAdapter.notifyDataSetChanged();
            if (BaseApp.get().hasWeekliWidget()) {
                mSupplementIdsMarkedForDelete.clear();
                if (mWeekliAdapter != null) {
                    mWeekliAdapter.notifyDataSetChanged();
                }
            }
            BaseApp.get().getGA().trackEvent("buttonClick", isMerzettelDisplayed() ? "Merkzettel" : "Meine Ausgaben", "Bearbeiten", null);
        } else
        if(v == mEditCancelButton){
            mMarkedForDelete.clear();
            setEditMode(false);
            mArchiveAdapter.notifyDataSetChanged();
            if (BaseApp.get().hasWeekliWidget()) {
                mSupplementIdsMarkedForDelete.clear();
                if (mWeekliAdapter != null) {
                    mWeekliAdapter.notifyDataSetChanged();
                }
            }
        } else 
        if(v == mEditDoneButton){
            // With something marked, a confirmation popup decides: no discards the marks and
            // leaves edit mode, and yes starts the delete task. With nothing marked, done behaves
            // like cancel.
            if(mMarkedForDelete.size() > 0 || mSupplementIdsMarkedForDelete.size()>0 ) {
                BaseApp.get().popups().newMsg(R.string.archive_edit_question).
                        setNegativeBtn(getString(R.string.nein), new Runnable() {
                            @Override
                            public void run() {
                                mMarkedForDelete.clear();
                                setEditMode(false);
                                mArchiveAdapter.notifyDataSetChanged();
                                if (BaseApp.get().hasWeekliWidget()) {
                                    mSupplementIdsMarkedForDelete.clear();
                                    if (mWeekliAdapter != null) {
                                        mWeekliAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }).
                        setPositiveBtn(getString(R.string.ja), new Runnable() {
                            @Override
                            public void run() {
                                // The analytics label joins the tracking labels of the marked
                                // PdfDocuments with "|"; for example, two documents labelled A and
                                // B give "A|B". WIS ids add nothing to it.
                                List<String> labels = new ArrayList<>();
                                for (PdfDocument doc : mMarkedForDelete) {
                                    labels.add(GA.getDocumentTrackingLabel(doc));
                                }
                                String delete_multiple_GA_event_label = TextUtils.join("|", labels);
                                // The WIS product type follows the active section. In any other
                                // section it stays null, and CustomArchiveDeleteTask then leaves
                                // the WIS id set alone.
                                ProductType weekliProductType = null;
                                if (mSupplementsButton.isActivated()) {
                                    weekliProductType = ProductType.WISProductTypeBrochure;
                                } else if (mBeilageButton.isActivated()) {
                                    weekliProductType = ProductType.WISProductTypePublication;
                                }
                                // The task receives the fragment's live sets;
                                // CustomArchiveDeleteTask keeps its own copy of the ids, and
                                // deleteTaskFinished clears the document set afterwards.
                                new CustomArchiveDeleteTask(mMarkedForDelete, mSupplementIdsMarkedForDelete, ArchiveFragment.this, true, weekliProductType).execute((Void)null);
                                BaseApp.get().getGA().trackEvent("buttonClick", isMerzettelDisplayed() ? "Merkzettel" : "Meine Ausgaben", "L\u00f6schen", delete_multiple_GA_event_label);
                            }
                        }).show(getActivity());
            } else {
                mMarkedForDelete.clear();
                setEditMode(false);
                mArchiveAdapter.notifyDataSetChanged();
                if (BaseApp.get().hasWeekliWidget()) {
                    mSupplementIdsMarkedForDelete.clear();
                    if (mWeekliAdapter != null) {
                        mWeekliAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else
        if(v == mEditSelectAllButton){
            // Marks every document currently in ArchiveAdapter and, when WeekliAdapter exists, the
            // ids of both of its lists. At most one of those lists is non-null at a time.
            mMarkedForDelete.clear();
            mMarkedForDelete.addAll(mArchiveAdapter.items);
            mArchiveAdapter.notifyDataSetChanged();

            if (BaseApp.get().hasWeekliWidget() && mWeekliAdapter != null) {
                mSupplementIdsMarkedForDelete.clear();
                if (mWeekliAdapter.mSupplements != null) {
                    for (WISBrochureDocument doc : mWeekliAdapter.mSupplements) {
                        mSupplementIdsMarkedForDelete.add(doc.getId());
                    }
                }
                if (mWeekliAdapter.mBeilagen != null) {
                    for (WISPublicationDocument doc : mWeekliAdapter.mBeilagen) {
                        mSupplementIdsMarkedForDelete.add(doc.getId());
                    }
                }
                mWeekliAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Events are ignored until the fragment is attached. Three events reload the list, and the
     * return value reports whether the fragment is resumed and visible.
     */
    @Override
    public boolean uiEvent(String event, Object param) {
        if(!isAdded()){
            return false;
        }

        if (event.equals("evDocAccessUpdated") || event.equals("evArchivDeleteTaskDone") || event.equals("evOldIssuesAutoDeleteTaskDone")) {
            reloadContent();
        }

        return isResumed() && isVisible();
    }

    /**
     * INVISIBLE rather than GONE keeps the header's space in the layout while it is hidden.
     */
    public void setOptionsVisibility(boolean show){
        mOptionsHeader.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    
    /*  Edit Mode  BEGIN */
    public void setEditMode(boolean editMode) {
        // Edit mode has no flag of its own: it is expressed by the done, cancel and select-all
        // buttons being VISIBLE, and isEditMode reads the done button. In WIS-backed sections only
        // the centred edit button appears outside edit mode, and all filter buttons are GONE. In
        // other sections the edit and filter buttons turn INVISIBLE while editing, and the issues
        // filter button is GONE outside the issues section.
        int editBtnsVisible  = editMode ? View.VISIBLE : View.INVISIBLE;
        int editBtnsInvisible  = editMode ? View.INVISIBLE : View.VISIBLE;
        
        if ((BaseApp.get().hasWeekliWidget() && mSupplementsButton.isActivated()) || (BaseApp.get().hasWeekliWidget() && mBeilageButton.isActivated())) {
            mEditCenteredButton.setVisibility(editBtnsInvisible);
            mDateFilterBtn     .setVisibility(View.GONE);
            mIssuesFilterBtn   .setVisibility(View.GONE);
            mOptionsFilterBtn.setVisibility(View.GONE);
            mEditButton        .setVisibility(View.GONE);
        } else {
            mEditButton        .setVisibility(editBtnsInvisible);
            mEditCenteredButton.setVisibility(View.GONE);
            mDateFilterBtn     .setVisibility(editBtnsInvisible);
            mIssuesFilterBtn   .setVisibility(mIssuesButton.isActivated() ? editBtnsInvisible : View.GONE);
            mOptionsFilterBtn.setVisibility(editBtnsInvisible);
        }

        mEditDoneButton.setVisibility(editBtnsVisible);
        mEditCancelButton.setVisibility(editBtnsVisible);
        mEditSelectAllButton.setVisibility(editBtnsVisible);
        
        // Runs last, because the options button's position depends on the visibility just given to
        // the issues filter button.
        updateOptionsFilterButton();
    }

    /**
     * Without the issues filter button the options button is centred at bias 0.5. Otherwise it is
     * placed as the mirror image of the date button around the issues filter button: bias = 2 ×
     * issuesBias − dateBias. For example, a date bias of 0.1 and an issues bias of 0.5 give 0.9.
     */
    private void updateOptionsFilterButton(){
        if(mIssuesFilterBtn.getVisibility() == View.GONE){
            ConstraintLayout.LayoutParams editOptionsButtonLayoutParams = (ConstraintLayout.LayoutParams)mOptionsFilterBtn.getLayoutParams();
            editOptionsButtonLayoutParams.horizontalBias = 0.5f;
            mOptionsFilterBtn.setLayoutParams(editOptionsButtonLayoutParams);
        } else {
            ConstraintLayout.LayoutParams dateButtonLayoutParams = (ConstraintLayout.LayoutParams)mDateFilterBtn.getLayoutParams();
            ConstraintLayout.LayoutParams editOptionsButtonLayoutParams = (ConstraintLayout.LayoutParams)mOptionsFilterBtn.getLayoutParams();
            ConstraintLayout.LayoutParams filterButtonLayoutParams = (ConstraintLayout.LayoutParams)mIssuesFilterBtn.getLayoutParams();
            float editBorder = filterButtonLayoutParams.horizontalBias;
            float editBias =  2f * editBorder - dateButtonLayoutParams.horizontalBias;
            editOptionsButtonLayoutParams.horizontalBias = editBias;
            mOptionsFilterBtn.setLayoutParams(editOptionsButtonLayoutParams);
        }
        // Asks for a new layout pass so that the changed bias is applied.
        mOptionsFilterBtn.requestLayout();
    }

    /**
     * Row for a PdfDocument with a delete checkbox. The edit state is refreshed whenever the base
     * class updates the document state.
     */
    private class ArchiveItemViewHolder extends PdfDocumentViewHolder{
        protected View mEditCheckbox;

        public ArchiveItemViewHolder(View itemView) {
            super(itemView);
            mEditCheckbox      = itemView.findViewById(R.id.issue_deleteCheckbox);
        }

        @Override
        protected Fragment getFragment() {
            return ArchiveFragment.this;
        }

        @Override
        protected void updateDocumentState() {
            super.updateDocumentState();
            updateEditState();
        }

        /**
         * Beilagen and supplements show their own document name; other documents show the name of
         * their group.
         */
        @Override
        protected  String getRegionText(PdfDocument doc) {
            String regionText = "";
            if(BaseApp.get().regionModel().isBeilage(doc.getGroup()) || BaseApp.get().regionModel().isProspekte(doc.getGroup())){
                regionText = doc.getName();
            } else {
                regionText = doc.getGroup().getName();
            }
            return  regionText;
        }

        @Override
        protected String getDateText(PdfDocument doc) {
            return simpleDateFormat.format(doc.getReleaseDateFull());
        }

        /**
         * Edit mode applies to a row only when the fragment is in edit mode and the row's zip
         * status equals 3. Other rows keep a hidden checkbox and cannot be marked.
         */
        protected boolean isEditMode() {
            return ArchiveFragment.this.isEditMode() && mZip.getStatus() == 3;
        }

        /**
         * Matches by id, so a different PdfDocument instance with the same id counts as marked.
         */
        protected boolean isMarked(){
            for(PdfDocument doc : mMarkedForDelete){
                if(doc.getId() == mItem.getId()){
                    return true;
                }
            }
            return false;
        }

        protected void updateEditState(){
            if(isEditMode()){
                mEditCheckbox.setVisibility(View.VISIBLE);
                mEditCheckbox.setActivated(isMarked());
            } else {
                mEditCheckbox.setVisibility(View.INVISIBLE);
                mEditCheckbox.setActivated(false);
            }
        }
        
        /**
         * When the row is in edit mode, a tap toggles its mark. Otherwise the document opens only
         * if the fragment itself is not in edit mode, so rows that cannot be marked ignore taps
         * while editing. Any exception is printed and swallowed.
         */
        @Override
        public void onViewClicked(View v) {
            try {
                if (isEditMode()) {
                    if (isMarked()) {
                        mMarkedForDelete.remove(mItem);
                    } else {
                        mMarkedForDelete.add(mItem);
                    }
                    updateEditState();
                } else {
                    // Open Document
                    if(!ArchiveFragment.this.isEditMode()){
                       ArchiveFragment.this.getMainActivity().onDocumentClicked(getDocument(), -1, ArchiveFragment.this);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    /*  Edit Mode  END */

//#####################################################################################################################
    // Helper Class(es)	
//#####################################################################################################################  
    private class ArchiveAdapter extends RecyclerView.Adapter {
        /**
         * Raw list of PdfDocument, replaced as a whole by updateItems and read by select-all in
         * onClick.
         */
        private List items = new ArrayList<PdfDocument>();
        
        public ArchiveAdapter(){
            // Stable ids come from document ids through getItemId.
            setHasStableIds(true);
        }
        
        /**
         * Positions out of range give null. getItemId then returns NO_ID, and getItemViewType
         * falls back to the plain item layout.
         */
        public PdfDocument getItem(int position) {
            if(position < 0 || position >= items.size()){
                return null;
            }
            return (PdfDocument)items.get(position);
        }

        public void bindItem(ArchiveItemViewHolder itemViewHolder, int position){
            itemViewHolder.setPdfDocument(getItem(position));
        }
          
        @NonNull
        @Override
        public ArchiveItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is the layout resource id returned by getItemViewType, so it is inflated
            // directly.
            View archiveItemView = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return  new ArchiveItemViewHolder(archiveItemView);
        }
        
        /**
         * Applies the filter's option to the given list: keep everything, keep documents for which
         * abo().hasDocAccess is true or which have a free issue product, or keep those whose zip
         * directory status is not 0. An option matching none of these yields an empty list. The
         * result is sorted and replaces the items. A non-empty input requires the controller to
         * hold a current filter.
         */
        public void updateItems(List items){
            List newList = new ArrayList<PdfDocument>();
            if(items != null && items.size() > 0){
                TMGSFilter.SELECTED_OPTION selectedOption = mFilterController.getCurrentFilter().getSelectedOption();
                if (selectedOption == TMGSFilter.SELECTED_OPTION.ALL_ISSUES){
                    newList.addAll(items);
                } else if (selectedOption == TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES) {
                    for(PdfDocument doc : (List<PdfDocument>)items) {
                        if (App.get().abo().hasDocAccess(doc) || doc.hasFreeIssueProduct()) {
                            newList.add(doc);
                        }
                    }
                } else if (selectedOption == TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES) {
                   for(PdfDocument doc : (List<PdfDocument>)items) {
                      if (App.get().getZipDirForDoc(doc).getStatus() != 0) {
                         newList.add(doc);
                      }
                   }
                }
            }
            
            // Newest release day comes first. Within one day, main-group documents come first when
            // the app enables that, then documents of the selected region's group, then the rest
            // by group name. For example, on the same day a main-group issue precedes a
            // selected-region issue, which precedes groups named A and then B.
            Collections.sort(newList, new Comparator<PdfDocument>() {
                // Looked up on the first tie and reused for the rest of this sort.
                private BaseRegionModel regionModel;

                @Override
                public int compare(PdfDocument documentLeft, PdfDocument documentRight) {
                    return compareDocuments(documentLeft, documentRight);
                }

                public int compareDocuments(PdfDocument documentLeft, PdfDocument documentRight) {
                    // compare release dates normalised to the start of the day, newest first
                    Date documentLeftReleaseDate = DateUtils.normalizeToDayStart(documentLeft.getReleaseDateFull());
                    Date documentRightReleaseDate = DateUtils.normalizeToDayStart(documentRight.getReleaseDateFull());

                    // Comparing right to left reverses the natural order, so later days sort
                    // first. Times within the same day are ignored because both dates were
                    // normalised to the day start.
                    int nResult = documentRightReleaseDate.compareTo(documentLeftReleaseDate);
                    if (nResult != 0) {
                        return nResult;
                    }

                    if (regionModel == null) {
                        regionModel = BaseApp.get().regionModel();
                    }

                    // have "main group" first
                    if (BaseApp.get().isMainGroupAlwaysFirstInArchive()
                            && regionModel.isMainGroup(documentLeft.getGroup())
                            && !regionModel.isMainGroup(documentRight.getGroup())) {
                        return -1;
                    }
                    if (BaseApp.get().isMainGroupAlwaysFirstInArchive()
                            && regionModel.isMainGroup(documentRight.getGroup())
                            && !regionModel.isMainGroup(documentLeft.getGroup())) {
                        return 1;
                    }

                    // then have the selected region
                    if (regionModel.isSelectedRegionPdfGroup(documentLeft.getGroup())
                            && !regionModel.isSelectedRegionPdfGroup(documentRight.getGroup())) {
                        return -1;
                    }
                    if (regionModel.isSelectedRegionPdfGroup(documentRight.getGroup())
                            && !regionModel.isSelectedRegionPdfGroup(documentLeft.getGroup())) {
                        return 1;
                    }

                    // then have the others sorted alphabetically
                    return documentLeft.getGroup().getName().compareTo(documentRight.getGroup().getName());
                }
            });

            this.items = newList;
            notifyDataSetChanged();
        }
        
        @Override
        public int getItemCount() {
            return items.size();
        }
        
        @Override
        public long getItemId(int position) {
            // Uses the document id, which keeps the stable ids declared in the constructor.
            PdfDocument doc = getItem(position);
            if(doc != null){
                return doc.getId();
            }
            return RecyclerView.NO_ID;
        }

        /**
         * Beilage and supplement documents get the compact beilage layout. The layout id doubles
         * as the view type.
         */
        @Override
        public synchronized int getItemViewType(int position) {
            PdfDocument doc = getItem(position);
            if(doc != null && (BaseApp.get().regionModel().isBeilage(doc.getGroup()) || BaseApp.get().regionModel().isProspekte(doc.getGroup()))){
                return R.layout.archive_beilage_item;
            } else {
                return R.layout.archive_item;
            }
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ArchiveItemViewHolder)holder, position);
        }
    }

    @Override
    public void deleteTaskStarted(ArchiveDeleteTask task) {
    }

    /**
     * Leaves edit mode, clears the document marks and redraws the archive rows once the task ends.
     */
    @Override
    public void deleteTaskFinished(ArchiveDeleteTask task) {
        mMarkedForDelete.clear();
        setEditMode(false);
        mArchiveAdapter.notifyDataSetChanged();
    }

    /**
     * The done button's visibility is the only record of edit mode, and setEditMode is the only
     * code here that changes it.
     */
    public boolean isEditMode() {
        return mEditDoneButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Null-safe, so it can be called before the view is built.
     */
    public boolean isMerzettelDisplayed(){
        return mMerkzettelButton != null && mMerkzettelButton.isActivated();
    }

    /**
     * Row for an offline WIS brochure. It reuses the archive row views but marks by WIS id in
     * mSupplementIdsMarkedForDelete, and its edit mode follows the fragment alone, without the zip
     * status condition.
     */
    public class WeekliArchiveDocumentViewHolder extends ArchiveItemViewHolder {

        protected WISBrochureDocument mSupplementDoc;

        public WeekliArchiveDocumentViewHolder(View weekliArchiveDocumentView) {
            super(weekliArchiveDocumentView);
        }

        @Override
        protected boolean isEditMode() {
            return ArchiveFragment.this.isEditMode();
        }

        @Override
        protected boolean isMarked(){
            return mSupplementIdsMarkedForDelete.contains(mSupplementDoc.getId());
        }

        /**
         * In edit mode a tap toggles the brochure's id in the shared id set; otherwise the
         * brochure opens in the offline viewer.
         */
        @Override
        public void onViewClicked(View v) {
            if (isEditMode()) {
                if (isMarked()) {
                    mSupplementIdsMarkedForDelete.remove(mSupplementDoc.getId());
                } else {
                    mSupplementIdsMarkedForDelete.add(mSupplementDoc.getId());
                }
                updateEditState();
            } else {
                if (!isEditMode()) {
                    openSupplement();
                }
            }
        }

        /**
         * Starts WeekliOfflineViewerActivity in a new task, passing the brochure id and the
         * brochure product type value as extras. The publication holder sends its own type under
         * the same keys.
         */
        public void openSupplement() {
            Intent intent = new Intent(getActivity(), WeekliOfflineViewerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("brochureIdTag", mSupplementDoc.getId());
            intent.putExtra("productTypeTag", ProductType.WISProductTypeBrochure.getValue());
            getActivity().startActivity(intent);
        }

        /**
         * Rebinds only when a different document object arrives, so binding the same row again
         * skips reloading the cover and texts. The size label and checkbox are refreshed on every
         * call.
         */
        public void setup(final WISBrochureDocument wisSupplementDocument) {
            if (mSupplementDoc != wisSupplementDocument) {
                mSupplementDoc = wisSupplementDocument;
                // The old cover is cleared first, so a recycled row does not show the previous
                // image while the thumbnail loads.
                mCoverImageView.setImageDrawable(null);
                mCoverImageView.requestLayout();
                // The cover is the local image of the first page; its name is passed twice to
                // ThumbsManager.loadImage.
                String localImageName = mSupplementDoc.getPages().get(0).getImageLocal();
                ThumbsManager.get().loadImage(getFragment(), localImageName, localImageName, mCoverImageView, this);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                try {
                    // The first ten characters are read as a yyyy-MM-dd date. A string shorter
                    // than ten characters throws and ends in the catch below.
                    String onlineFrom = mSupplementDoc.getValidFrom().substring(0, 10);
                    String onlineUntil = mSupplementDoc.getValidTo().substring(0, 10);
                    int boldBegin;
                    if (onlineFrom != null && onlineFrom.length() > 0) {
                        spannableStringBuilder.append(mWeekliDateFormatter.format(mWeekliDateParser.parse(onlineFrom)));
                    } else {
                        spannableStringBuilder.append("--");
                    }
                    // The bold span covers everything appended so far, which is the from date. "
                    // bis " stays regular, and boldBegin marks where the until date starts, so
                    // only that part is bolded next.
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" bis ");
                    boldBegin = spannableStringBuilder.length();
                    if (onlineUntil != null && onlineUntil.length() > 0) {
                        spannableStringBuilder.append(mWeekliDateFormatter.format(mWeekliDateParser.parse(onlineUntil)));
                    } else {
                        spannableStringBuilder.append("--");
                    }
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), boldBegin, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } catch (Throwable t) {
                    // Any substring or parse failure leaves the date text empty rather than partly
                    // built.
                    t.printStackTrace();
                    spannableStringBuilder.clear();
                }
                // The title goes into the region text view, and the formatted validity range into
                // the date view.
                mRegionTextView.setText(mSupplementDoc.getTitle());
                mDateTextView.setText(spannableStringBuilder);
            }
            // Offline WIS rows have no download size to show.
            mDownloadedSizeTextView.setVisibility(View.GONE);
            updateEditState();
        }
    }

    /**
     * Behaves like the brochure holder for WIS publications: it reads the online-from and
     * online-to dates and opens the viewer with the publication product type.
     */
    public class WeekliBeilageArchiveDocumentViewHolder extends ArchiveItemViewHolder {

        protected WISPublicationDocument mBeilageDoc;

        public WeekliBeilageArchiveDocumentViewHolder(View weekliArchiveDocumentView) {
            super(weekliArchiveDocumentView);
        }

        @Override
        protected boolean isEditMode() {
            return ArchiveFragment.this.isEditMode();
        }

        @Override
        protected boolean isMarked(){
            return mSupplementIdsMarkedForDelete.contains(mBeilageDoc.getId());
        }

        @Override
        public void onViewClicked(View v) {
            if (isEditMode()) {
                if (isMarked()) {
                    mSupplementIdsMarkedForDelete.remove(mBeilageDoc.getId());
                } else {
                    mSupplementIdsMarkedForDelete.add(mBeilageDoc.getId());
                }
                updateEditState();
            } else {
                if (!isEditMode()) {
                    openSupplement();
                }
            }
        }

        public void openSupplement() {
            Intent intent = new Intent(getActivity(), WeekliOfflineViewerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("brochureIdTag", mBeilageDoc.getId());
            intent.putExtra("productTypeTag", ProductType.WISProductTypePublication.getValue());
            getActivity().startActivity(intent);
        }

        public void setup(final WISPublicationDocument wisBeilageDocument) {
            if (mBeilageDoc != wisBeilageDocument) {
                mBeilageDoc = wisBeilageDocument;
                mCoverImageView.setImageDrawable(null);
                mCoverImageView.requestLayout();
                String localImageName = mBeilageDoc.getPages().get(0).getImageLocal();
                ThumbsManager.get().loadImage(getFragment(), localImageName, localImageName, mCoverImageView, this);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                try {
                    String onlineFrom = mBeilageDoc.getOnlineFrom().substring(0, 10);
                    String onlineUntil = mBeilageDoc.getOnlineTo().substring(0, 10);
                    int boldBegin;
                    if (onlineFrom != null && onlineFrom.length() > 0) {
                        spannableStringBuilder.append(mWeekliDateFormatter.format(mWeekliDateParser.parse(onlineFrom)));
                    } else {
                        spannableStringBuilder.append("--");
                    }
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(" bis ");
                    boldBegin = spannableStringBuilder.length();
                    if (onlineUntil != null && onlineUntil.length() > 0) {
                        spannableStringBuilder.append(mWeekliDateFormatter.format(mWeekliDateParser.parse(onlineUntil)));
                    } else {
                        spannableStringBuilder.append("--");
                    }
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), boldBegin, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } catch (Throwable t) {
                    // As in the brochure holder, a failure leaves the date text empty.
                    t.printStackTrace();
                    spannableStringBuilder.clear();
                }
                mRegionTextView.setText(mBeilageDoc.getTitle());
                mDateTextView.setText(spannableStringBuilder);
            }
            mDownloadedSizeTextView.setVisibility(View.GONE);
            updateEditState();
        }
    }

    /**
     * The parser reads the yyyy-MM-dd prefixes, and the formatter renders a German short weekday
     * followed by "dd.MM.". Both are static and shared by all WIS holders.
     */
    private static final SimpleDateFormat mWeekliDateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
    private static final SimpleDateFormat mWeekliDateFormatter = new SimpleDateFormat("EE dd.MM.", Locale.GERMAN);

    /**
     * Shows either offline brochures or offline publications. Each loader sets its own list and
     * nulls the other, so after any load at most one list is active.
     */
    public class WeekliAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<WISBrochureDocument> mSupplements;
        private List<WISPublicationDocument> mBeilagen;

        @Override
        public int getItemCount() {
            // Returns the size of whichever list is loaded, or 0 before any load.
            if (mSupplements != null) {
                return mSupplements.size();
            }else if (mBeilagen != null) {
                return mBeilagen.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return mSupplements.get(position).getId();
        }

        /**
         * Reads the offline brochures from WISBrochureService for the current activity, drops any
         * publications and redraws.
         */
        public void loadWeekliSupplements() {
            mSupplements = WISBrochureService.getInstance().offlineDocuments(getActivity());
            mBeilagen = null;
            notifyDataSetChanged();
        }

        /**
         * Reads the offline publications from WISPublicationService, drops any brochures and
         * redraws.
         */
        public void setBeilagen() {
            mBeilagen = WISPublicationService.getInstance().offlineDocuments(getActivity());
            mSupplements = null;
            notifyDataSetChanged();
        }

        /**
         * One layout for all rows, inflated directly by onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.archive_beilage_item;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View weekliArchiveDocumentView = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            // The holder type follows whichever list is loaded and non-empty.
            if (mSupplements != null && !mSupplements.isEmpty()) {
                return new WeekliArchiveDocumentViewHolder(weekliArchiveDocumentView);
            }else if (mBeilagen != null && !mBeilagen.isEmpty()) {
                return new WeekliBeilageArchiveDocumentViewHolder(weekliArchiveDocumentView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Binding checks both the holder type and the list bounds, so a holder made for the
            // other list or a stale position stays unbound.
            if (holder instanceof WeekliArchiveDocumentViewHolder && mSupplements != null && mSupplements.size() > position) {
                ((WeekliArchiveDocumentViewHolder) holder).setup(mSupplements.get(position));
            } else if (holder instanceof WeekliBeilageArchiveDocumentViewHolder && mBeilagen != null && mBeilagen.size() > position) {
                ((WeekliBeilageArchiveDocumentViewHolder) holder).setup(mBeilagen.get(position));
            }
        }

    }

    /**
     * Extends the archive delete task with bookmark cleanup and removal of WIS offline documents.
     */
    public static class CustomArchiveDeleteTask extends ArchiveDeleteTask {

        Collection offlineIds;
        WISDefinitions.ProductType productType;

        public CustomArchiveDeleteTask(Collection<PdfDocument> docsToDelete, Collection<Integer> offlineIds, ArchiveDeleteTaskListener listener, boolean showResultToast, ProductType productType) {
            // The superclass receives the WIS ids only when a product type is known. This class
            // keeps its own ArrayList copy, so clearing the fragment's set afterwards does not
            // change which ids are removed.
            super(docsToDelete, productType != null ? offlineIds : null, listener, showResultToast);
            this.offlineIds = offlineIds != null ? new ArrayList<Integer>(offlineIds) : null;
            this.productType = productType;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The base deletion runs first; afterwards the bookmarks pointing at each target
            // document's id are removed.
            super.doInBackground(voids);
            
            boolean somethingChanged = false;
            if (mTargetDocs != null) {
                for (int i = 0; i<mTargetDocs.size(); ++i) {
                    try {
                        PdfDocument doc = mTargetDocs.get(i);
                        // Bookmarks are read fresh for each document. A failure for one document
                        // is swallowed, so the remaining documents are still processed.
                        List<TMGSBookmark> bookmarks = BaseApp.get().getAppCallback().getBookmarksIO().getBookmarks();
                        if (bookmarks != null && bookmarks.size() > 0) {
                            for(TMGSBookmark b : bookmarks) {
                                if (b.getIssueId() == doc.getId()) {
                                    boolean ok = BaseApp.get().getAppCallback().getBookmarksIO().removeBookmark(b);
                                    if(ok && !somethingChanged) {
                                        somethingChanged = true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored){                    
                    }
                }
            }
            
            // Saves and syncs once, and only if at least one removal reported success.
            if (somethingChanged) {
                BaseApp.get().getAppCallback().getBookmarksIO().saveAndSync();
            }
            if (BaseApp.get().hasWeekliWidget()) {
                try {
                    // The product type decides which WIS service removes the ids; null removes
                    // nothing. Each id is unboxed from Integer before the call.
                    if (productType != null) {
                        switch (productType) {
                            case WISProductTypeBrochure:
                                WISBrochureService brochureService = WISBrochureService.getInstance();
                                // Each stored id is removed from the brochure service's offline
                                // storage using the application context.
                                for (Object brochureId : this.offlineIds) {
                                    int id = ((Integer)brochureId).intValue();
                                    brochureService.removeOfflineDocument(App.get(), id);
                                }
                                break;
                            case WISProductTypePublication:
                                WISPublicationService publicationService = WISPublicationService.getInstance();
                                for (Object brochureId : this.offlineIds) {
                                    int id = ((Integer)brochureId).intValue();
                                    publicationService.removeOfflineDocument(App.get(), id);
                                }
                                break;
                            default: // do nothing
                               break;
                        }
                    }
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
            // The task produces no result value.
            return null;
        }
    }
}
