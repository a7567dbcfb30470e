/*
 * Lists the bookmarks from the app callback's bookmarks IO in a RecyclerView, keeping only those
 * whose issue is known and passes the current TMGSFilter, in a fixed sort order. reload is the one
 * path that rebuilds the list. It runs on resume, after resetFilters and on each registered event,
 * and does nothing while no view exists. A tap opens the bookmark at once when the issue is
 * accessible and its zip status is 3. Otherwise it clears both of the app's auto-open kinds, arms
 * the one for this article or cloud bookmark, and hands the issue to
 * MainActivity.onDocumentClicked to buy or download it.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Merkzettel: the pinned pages and articles of the known issues, newest issue first, filtered; a tap opens one.
 */
public class BookmarksFragment extends BaseFragment implements EvReceiver {

    /**
     * Shared with the adapter: reload replaces its mItems list wholesale and then signals a full
     * data change.
     */
    private final BookmarksAdapter mAdapter = new BookmarksAdapter();
    /**
     * Default-built until resetFilters replaces it; passesFilter reads its groups, its start and
     * end dates and its selected option.
     */
    private TMGSFilter mFilter = new TMGSFilter.Builder().build();
    /**
     * Created in onCreateView from a string resource with the German locale, so month or weekday
     * names in the pattern come out in German; every row's date uses it.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Made visible only when reload leaves no items.
     */
    private View mEmptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        mDateFormat = new SimpleDateFormat(getString(R.string.bookmarks_date_format), Locale.GERMAN);
        ((RecyclerView) view.findViewById(R.id.bookmarks_recyclerView)).setAdapter(mAdapter);
        mEmptyView = view.findViewById(R.id.bookmarks_emptyText);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // uiEvent does not look at which event arrived, so any of these three simply triggers
        // reload.
        EV.register("evAppInitDone", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evBookmarksUpdated", this);
        // Reload on every resume, so the list matches the bookmarks IO and the filter at that
        // moment.
        reload();
    }

    /** shows the bookmarks that pass this filter */
    public void resetFilters(TMGSFilter filter) {
        // Takes effect at once if the view exists; otherwise reload returns early and the next
        // onResume applies the stored filter.
        mFilter = filter;
        reload();
    }

    @Override
    public boolean uiEvent(String event, Object param) {
        // Events can arrive while the fragment is detached; returning false then leaves the event
        // unhandled and touches no views.
        if (!isAdded()) {
            return false;
        }
        reload();
        return true;
    }

    private void reload() {
        // Before onCreateView, or after the view is gone, mEmptyView and the list are not usable,
        // so nothing is rebuilt.
        if (getView() == null) {
            return;
        }
        List<TMGSBookmark> items = new ArrayList<>();
        // Bookmarks with a null PdfDocument are dropped here, which lets the comparator and
        // onBindViewHolder call getPdfDocument without null checks.
        for (TMGSBookmark b : BaseApp.get().getAppCallback().getBookmarksIO().getBookmarks()) {
            PdfDocument doc = b.getPdfDocument();
            if (doc != null && passesFilter(doc)) {
                items.add(b);
            }
        }
        // Order: release date newest first, then issue id ascending, then page bookmarks before
        // article bookmarks (false sorts before true), then article id or raw page index
        // ascending. Example: in the same issue, page index 4 and article "a1" give the page
        // first.
        Collections.sort(items, new Comparator<TMGSBookmark>() {
            @Override
            public int compare(TMGSBookmark left, TMGSBookmark right) {
                int result = right.getPdfDocument().getReleaseDateFull().compareTo(left.getPdfDocument().getReleaseDateFull());
                if (result == 0) {
                    result = Integer.compare(left.getIssueId(), right.getIssueId());
                }
                if (result == 0) {
                    result = Boolean.compare(left.getArticleId() != null, right.getArticleId() != null);
                }
                if (result == 0) {
                    // Reached only when both have an article id or both lack one, so right's id is
                    // non-null in the first branch.
                    result = left.getArticleId() != null ? left.getArticleId().compareTo(right.getArticleId())
                            : Integer.compare(left.getRawPageIdx(), right.getRawPageIdx());
                }
                return result;
            }
        });
        mAdapter.mItems = items;
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean passesFilter(PdfDocument doc) {
        // An empty group list lets every group pass. The date bounds are inclusive: a release date
        // equal to the start or end passes, because only before and after reject.
        List<Integer> groupIds = mFilter.getSelectedPdfGroupsIds();
        Date date = doc.getReleaseDateFull();
        if ((!groupIds.isEmpty() && !groupIds.contains(doc.getGroupId()))
                || (mFilter.getStartDate() != null && date.before(mFilter.getStartDate()))
                || (mFilter.getEndDate() != null && date.after(mFilter.getEndDate()))) {
            return false;
        }
        // After the group and date checks, the option narrows further: accessible means
        // subscription access or a free issue product, downloaded means any zip status other than
        // 0, and any other option accepts the issue.
        switch (mFilter.getSelectedOption()) {
            case ACCESSIBLE_ISSUES:
                return App.get().abo().hasDocAccess(doc) || doc.hasFreeIssueProduct();
            case DOWNLOADED_ISSUES:
                return App.get().getZipDirForDoc(doc).getStatus() != 0;
            default:
                return true;
        }
    }

    /**
     * A non-static inner class, so it can use the fragment's mDateFormat, getString and
     * getMainActivity.
     */
    private class BookmarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<TMGSBookmark> mItems = new ArrayList<>();

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the title
            // view is looked up again on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.bookmarks_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final TMGSBookmark b = mItems.get(position);
            final PdfDocument doc = b.getPdfDocument();
            String date = mDateFormat.format(doc.getReleaseDateFull());
            TextView title = holder.itemView.findViewById(R.id.bookmarks_item_title);
            if (b.getArticleId() != null) {
                title.setText(getString(R.string.bookmarks_article, date, b.getArticleId()));
            } else {
                // The page is shown 1-based: raw index 0 displays as page 1.
                title.setText(getString(R.string.bookmarks_page, doc.getName(), date, b.getRawPageIdx() + 1));
            }
            // A new listener on each bind captures this row's bookmark and document, so a recycled
            // row never keeps its old target.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same access rule as passesFilter's accessible option, plus zip status 3,
                    // the status onDocumentClicked also needs before it opens the reader.
                    if ((App.get().abo().hasDocAccess(doc) || doc.hasFreeIssueProduct()) && App.get().getZipDirForDoc(doc).getStatus() == 3) {
                        if (b.getArticleId() != null) {
                            getMainActivity().openArticle(doc, b.getArticleId(), BookmarksFragment.this);
                        } else {
                            getMainActivity().openPdf(b.getCloudBookmark());
                        }
                        return;
                    }
                    // not readable yet: buy or download the issue, which then opens at the bookmark
                    BaseApp.get().disableAutoCloudBookmark();
                    BaseApp.get().disableAutoOpenArticle();
                    if (b.getArticleId() != null) {
                        BaseApp.get().setupAutoOpenArticle(doc, b.getArticleId());
                    } else {
                        BaseApp.get().setupAutoOpenCloudBookmark(b.getCloudBookmark());
                    }
                    // The condition above was false here, so onDocumentClicked takes its buy
                    // branch or its download branch, never the reader branch, and the page index
                    // -1 is not used.
                    getMainActivity().onDocumentClicked(doc, -1, BookmarksFragment.this);
                }
            });
        }
    }
}
