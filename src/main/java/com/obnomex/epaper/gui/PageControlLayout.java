/*
 * Draws page dots for a row laid out by PagedLinearLayoutManager. attachToLayoutManager registers
 * this layout as the manager's page listener. Every onPagesChanged call adds or removes dots until
 * there is one per page, then activates only the current page's dot so the colour state list
 * paints it dark.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Page-indicator dots of a paged row: one dot per page, the current page's dot activated (dark).
 */
public class PageControlLayout extends LinearLayout implements PagedLinearLayoutManager.PageListener {

    private static final ColorStateList DOT_COLORS = new ColorStateList(
            new int[][]{{android.R.attr.state_activated}, {}}, new int[]{Color.DKGRAY, Color.LTGRAY});

    public PageControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void attachToLayoutManager(PagedLinearLayoutManager layoutManager) {
        layoutManager.setPageListener(this);
    }

    @Override
    public void onPagesChanged(int pageCount, int currentPage) {
        // Dots are 8 dp square; on a density-2 screen that is 16 px, with 8 px of margin on each
        // side.
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        while (getChildCount() > pageCount)
            removeViewAt(getChildCount() - 1);
        while (getChildCount() < pageCount) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(DOT_COLORS);
            View dotView = new View(getContext());
            dotView.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(dotView, lp);
        }
        // If currentPage lies outside 0..pageCount-1, no dot is activated.
        for (int i = 0; i < pageCount; i++)
            getChildAt(i).setActivated(i == currentPage);
    }
}
