package com.obnomex.pdf.engine;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * A page of the reader's pager.
 */
public abstract class PageFragment extends Fragment
{
	public abstract PdfViewPage getViewPage();

	/** the page's position in pages, or PagerAdapter.POSITION_NONE if it is no longer there */
	public int getPostion(List<PdfViewPage> pages)
	{
		int position = pages.indexOf(getViewPage());
		return position >= 0 ? position : PagerAdapter.POSITION_NONE;
	}

	public void onSelected(PageFragment previous)
	{
	}

	public void onDeselected(PageFragment next)
	{
	}

	/** true if the page used the back key */
	public boolean onBackPressed()
	{
		return false;
	}

	public void postInvalidate(int delayMs)
	{
		View view = getView();
		if (view != null)
			view.postInvalidateDelayed(delayMs);
	}
}
