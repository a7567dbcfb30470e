/*
 * Casts the layout manager to PagedLinearLayoutManager in both finder methods, so it must only be
 * attached to a row that uses that manager. A fling moves one page forward or back from the
 * current page. After a slow drag, the nearest page start is chosen. The snap distance is the
 * target view's decorated start minus the start padding.
 */
package com.obnomex.epaper.gui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps the row of a PagedLinearLayoutManager to the start of a page: one page per fling.
 */
public class PageSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        return new int[]{helper.getDecoratedStart(targetView) - helper.getStartAfterPadding(), 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        PagedLinearLayoutManager lm = (PagedLinearLayoutManager) layoutManager;
        int first = lm.findFirstVisibleItemPosition();
        // the end of the row is the end of the last page
        if (first == RecyclerView.NO_POSITION || lm.findLastCompletelyVisibleItemPosition() == lm.getItemCount() - 1)
            return null;
        View firstView = lm.findViewByPosition(first);
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(lm);
        // When less than half of the first visible item still shows, the next item counts as the
        // first.
        if (helper.getDecoratedEnd(firstView) - helper.getStartAfterPadding() < helper.getDecoratedMeasurement(firstView) / 2)
            first++;
        int perPage = lm.getItemsPerPage();
        // Rounds to the nearest page start. With 3 items per page and first = 4, 4/3 ≈ 1.33 rounds
        // to 1, giving position 3; first = 5 gives 1.67, which rounds to 2, giving position 6.
        return lm.findViewByPosition(Math.round((float) first / perPage) * perPage);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        PagedLinearLayoutManager lm = (PagedLinearLayoutManager) layoutManager;
        if (lm.getItemCount() == 0)
            return RecyclerView.NO_POSITION;
        // Any positive velocity goes one page forward, while zero or negative velocity goes one
        // page back. The page is then clamped between the first and the last page.
        int page = lm.getCurrentPage() + (velocityX > 0 ? 1 : -1);
        return Math.max(0, Math.min(page, lm.getPageCount() - 1)) * lm.getItemsPerPage();
    }
}
