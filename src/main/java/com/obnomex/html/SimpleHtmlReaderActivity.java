package com.obnomex.html;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

/**
 * The framework's HTML reader: the issue's pages in WebViews under a bar with the title, opened at the start page (or
 * the handed cloud bookmark's); it keeps the last read page, and a preview asks to buy on its last page.
 */
public class SimpleHtmlReaderActivity extends HtmlReaderActivity
{
	@Override
	protected ViewPager setupLayoutOnCreate()
	{
		ViewPager pager = super.setupLayoutOnCreate();
		((TextView) findViewById(R.id.htmlTitle)).setText(getHtmlTitle());
		return pager;
	}

	@Override
	protected HtmlInterface initHtmlInterface(PdfGroup group, PdfDocument doc, String viewRoot)
	{
		return new HtmlInterface(this, viewRoot);
	}

	/** the start page counts once, not for an issue jumped to later */
	@Override
	protected void onHtmlLoadingDone(boolean result)
	{
		if (!result)
		{
			finish();
			return;
		}
		int start = mCloudBookmark != null ? mCloudBookmark.getRawPageIdx() : getIntent().getIntExtra(EXTRA_HTML_START_PAGE_IDX, 0);
		mCloudBookmark = null;
		getIntent().removeExtra(EXTRA_HTML_START_PAGE_IDX);
		mPager.setCurrentItem(start, false);
	}

	@Override
	public void onPageSelected(int pageIdx)
	{
		super.onPageSelected(pageIdx);
		HtmlPagerAdapter main = mHtmlInterface != null ? mHtmlInterface.getMainAdapter() : null;
		if (main == null || getCurrentHtmlPagerAdapter() != main)
			return;
		if (C.USES_CLOUD_BOOKMARKS)
			CloudBookmarksManager.get().setLastReadPage(mIssueId, pageIdx);
		if (C.USES_LOCAL_LAST_READ_PAGE)
			HtmlReader.get().setLastReadPageIdx(mIssueId, pageIdx);
		if (isHtmlPreviewMode() && pageIdx == main.getPageCount() - 1)
			getPreviewModeDialog().show();
	}
}
