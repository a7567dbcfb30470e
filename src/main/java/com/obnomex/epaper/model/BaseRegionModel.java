/*
 * Until setupRegionals runs, the region list is empty, so getMainGroup returns null.
 * setupRegionals sorts the state's groups by type into the region list and the three single-group
 * fields, and it keeps the state's documents. The chosen region is stored in the preferences and
 * falls back to the first region. hasDocAccess grants a supplement or brochure when App's abo
 * model grants any regional edition of the same day.
 */
package com.obnomex.epaper.model;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The regional editions and the extra groups of the main JSON (group "type": "region", "beilage", "prospekte",
 * "themenSpecial"), the region the user chose (pref "selectedRegion"), and the trial subscription ("probeAboDays" of
 * the main group). Supplements and brochures of a day are readable with that day's edition.
 */
public class BaseRegionModel implements AboModel.DocAccess {
    /**
     * Kept in the state's group order, so the main group is whichever region group comes first.
     */
    private final List<PdfGroup> mRegionGroups = new ArrayList<>();
    private PdfGroup mBeilageGroup, mProspekteGroup, mThemenSpecialGroup;
    /**
     * The documents of the state's places, which getParentDocs scans.
     */
    private List<PdfDocument> mDocuments = new ArrayList<>();

    /**
     * Synchronized like the list getters, so they never see the region list half rebuilt.
     */
    public synchronized void setupRegionals(AppState state) {
        mRegionGroups.clear();
        // Reset first so that a type missing from the new state does not keep a group from an
        // earlier one.
        mBeilageGroup = mProspekteGroup = mThemenSpecialGroup = null;
        if (state == null || state.getPdfPlaces() == null)
            return;
        mDocuments = state.getPdfPlaces().getDocuments();
        for (PdfGroup group : state.getPdfPlaces().getGroups()) {
            String type = group.getType();
            // Every region group is collected; if several groups share one of the other types, the
            // last one wins.
            if ("region".equals(type))
                mRegionGroups.add(group);
            else if ("beilage".equals(type))
                mBeilageGroup = group;
            else if ("prospekte".equals(type))
                mProspekteGroup = group;
            else if ("themenSpecial".equals(type))
                mThemenSpecialGroup = group;
        }
    }

    /** a trial of the main group's "probeAboDays" days from the first start */
    public void setupProbeAbo(AboModel abo) {
        PdfGroup main = getMainGroup();
        // With no main group or a non-positive day count, no trial item is added.
        int days = main != null ? main.getProbeAboDays() : 0;
        if (days <= 0)
            return;
        long start = App.getPreferences().getLong("probeAboStart", 0);
        // The start is saved on the first call and reused after that, so the trial window stays
        // fixed to the day of the first start.
        if (start == 0) {
            start = DateUtils.normalizeToDayStart(new Date()).getTime();
            App.editPreferences().putLong("probeAboStart", start).commit();
        }
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        // Adding to DAY_OF_YEAR rolls over months and years: day 360 of a year plus 14 days lands
        // in the next year.
        end.add(Calendar.DAY_OF_YEAR, days);
        // Each call passes a new item for the main group's id to addItem.
        abo.addItem(new AboModel.AboItem(main.getId(), new Date(start), end.getTime()));
    }

    public synchronized List<PdfGroup> getRegionGroups() {
        // A copy, so callers can neither change the list nor be hit by a rebuild while they
        // iterate.
        return new ArrayList<>(mRegionGroups);
    }

    /** the first region */
    public synchronized PdfGroup getMainGroup() {
        return mRegionGroups.isEmpty() ? null : mRegionGroups.get(0);
    }

    public synchronized PdfGroup getSelectedRegionPdfGroup() {
        // It is 0 when nothing was chosen; an id that no region has falls through to the main
        // group.
        int id = App.getPreferences().getInt("selectedRegion", 0);
        for (PdfGroup group : mRegionGroups) {
            if (group.getId() == id)
                return group;
        }
        return getMainGroup();
    }

    /** the user chose a region: the screens reload ("evRegionChanged") */
    public void setSelectedRegionPdfGroup(PdfGroup group) {
        // Stored before the callbacks, so anything reading getSelectedRegionPdfGroup already sees
        // the new region; group must not be null.
        App.editPreferences().putInt("selectedRegion", group.getId()).commit();
        BaseApp.get().onRegionChanged(this, group);
        EV.post("evRegionChanged", group);
    }

    public PdfGroup getBeilageGroup() {
        return mBeilageGroup;
    }

    public PdfGroup getProspekteGroup() {
        return mProspekteGroup;
    }

    public PdfGroup getThemenSpecialGroup() {
        return mThemenSpecialGroup;
    }

    public boolean isBeilage(PdfGroup group) {
        // Compared by identity, so a group object from an earlier setupRegionals no longer
        // matches.
        return group != null && group == mBeilageGroup;
    }

    public boolean isProspekte(PdfGroup group) {
        return group != null && group == mProspekteGroup;
    }

    public boolean isMainGroup(PdfGroup group) {
        return group != null && group == getMainGroup();
    }

    public boolean isSelectedRegionPdfGroup(PdfGroup group) {
        return group != null && group == getSelectedRegionPdfGroup();
    }

    public List<PdfDocument> getBeilagenDocs(PdfDocument main) {
        return getDocsOfDay(mBeilageGroup, main);
    }

    public List<PdfDocument> getProspekteDocs(PdfDocument main) {
        return getDocsOfDay(mProspekteGroup, main);
    }

    /** the regional editions released on the day of a supplement or brochure */
    public synchronized List<PdfDocument> getParentDocs(PdfDocument doc) {
        List<PdfDocument> parents = new ArrayList<>();
        // Scans every regional edition, not only the selected one's, so any region's edition of
        // that day counts as a parent.
        for (PdfDocument d : mDocuments) {
            if (mRegionGroups.contains(d.getGroup()) && DateUtils.isSameDay(d.getReleaseDateFull(), doc.getReleaseDateFull()))
                parents.add(d);
        }
        return parents;
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        // Other groups, the regions included, get no access from this model.
        if (!isBeilage(doc.getGroup()) && !isProspekte(doc.getGroup()))
            return false;
        for (PdfDocument parent : getParentDocs(doc)) {
            // Asks App's abo model, not this one, for each parent; the first parent it grants ends
            // the search.
            if (App.get().abo().hasDocAccess(parent))
                return true;
        }
        return false;
    }

    private List<PdfDocument> getDocsOfDay(PdfGroup group, PdfDocument main) {
        List<PdfDocument> docs = new ArrayList<>();
        // A missing group or main document gives an empty list, never null.
        if (group == null || main == null)
            return docs;
        for (PdfDocument d : group.getDocuments()) {
            // Matches by calendar day, whatever the time of release.
            if (DateUtils.isSameDay(d.getReleaseDateFull(), main.getReleaseDateFull()))
                docs.add(d);
        }
        return docs;
    }
}
