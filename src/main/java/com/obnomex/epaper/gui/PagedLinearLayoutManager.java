/*
 * Lays out a horizontal list and treats each run of items that fits the visible width as a page,
 * derived from the first child's width. After every completed layout and every horizontal scroll,
 * it reports the page count and current page to its single PageListener. It does the same right
 * after the listener is set.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal row whose pages are screenfuls of items; it tells its listener the page count and the current page.
 */
public class PagedLinearLayoutManager extends LinearLayoutManager {

    /** hears of the row's pages */
    public interface PageListener {
        void onPagesChanged(int pageCount, int currentPage);
    }

    private PageListener mPageListener;

    public PagedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(HORIZONTAL);
    }

    void setPageListener(PageListener listener) {
        mPageListener = listener;
        notifyPages();
    }

    int getItemsPerPage() {
        View child = getChildAt(0);
        if (child == null)
            return 1;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        int itemWidth = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
        // Divides the width inside the padding by one item's decorated width plus margins: 1000 px
        // usable and 300 px items give 3 per page. With no children, or with items wider than the
        // row, the result is 1.
        return Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / Math.max(1, itemWidth));
    }

    int getPageCount() {
        // Ceiling division: 10 items at 3 per page make 4 pages, and no items make 0.
        return (getItemCount() + getItemsPerPage() - 1) / getItemsPerPage();
    }

    int getCurrentPage() {
        // When the last item is fully visible, the last page is reported, because the final page
        // may hold fewer items than a full one.
        if (getItemCount() > 0 && findLastCompletelyVisibleItemPosition() == getItemCount() - 1)
            return getPageCount() - 1;
        return Math.max(0, findFirstCompletelyVisibleItemPosition()) / getItemsPerPage();
    }

    private void notifyPages() {
        if (mPageListener != null)
            mPageListener.onPagesChanged(getPageCount(), getCurrentPage());
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        notifyPages();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        notifyPages();
        return scrolled;
    }
}
