package com.obnomex.html;

import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

import java.io.File;
import java.util.List;

/**
 * One level of an HTML issue's pages, each in a WebView. A link to a page of this level selects it, a link to a
 * sub-page opens the sub-pages in a nested pager. The WebViews stay cached while another level is shown.
 */
public class HtmlPagerAdapter extends PagerAdapter implements PdfPPDService.PPDListener
{
	protected final HtmlReaderActivity mActivity;
	protected final HtmlInterface mInterface;
	protected final List<String> mPages;
	/** the issue's page these pages belong to, -1 for the issue's own pages */
	protected final int mIssuePageIdx;
	protected final SparseArray<WebView> mViews = new SparseArray<>();
	protected ViewPager mPager;
	protected boolean mDetaching;

	public HtmlPagerAdapter(HtmlReaderActivity activity, HtmlInterface htmlInterface, List<String> pages, int issuePageIdx)
	{
		mActivity = activity;
		mInterface = htmlInterface;
		mPages = pages;
		mIssuePageIdx = issuePageIdx;
	}

	/** the issue's page on screen, from 0 */
	public int getCurrPageIdx()
	{
		return mIssuePageIdx >= 0 ? mIssuePageIdx : mPager != null ? mPager.getCurrentItem() : 0;
	}

	public int getPageCount()
	{
		return mPages.size();
	}

	public void attach(ViewPager pager, int pageIdx)
	{
		mPager = pager;
		pager.setAdapter(this);
		pager.setCurrentItem(pageIdx, false);
	}

	public void dettach(ViewPager pager)
	{
		mDetaching = true;
		pager.setAdapter(null);
		mDetaching = false;
		mPager = null;
	}

	public void destroyCache()
	{
		for (int i = 0; i < mViews.size(); i++)
			mViews.valueAt(i).destroy();
		mViews.clear();
	}

	/** a page that was missing may have come (page-by-page download) */
	@Override
	public void ppdPagePdfReady(int startPage, int endPage, boolean[] pages)
	{
		for (int i = 0; i < mViews.size(); i++)
		{
			if (Boolean.FALSE.equals(mViews.valueAt(i).getTag()))
				load(mViews.valueAt(i), mPages.get(mViews.keyAt(i)));
		}
	}

	protected void load(WebView view, String page)
	{
		File file = mInterface.getPageFile(page);
		view.setTag(file.exists());
		view.loadUrl(file.exists() ? Uri.fromFile(file).toString() : "about:blank");
	}

	/** a tapped link: true if it leads to a page of the issue, which then shows */
	protected boolean openLink(String fromPage, String url)
	{
		String name = Uri.parse(url).getLastPathSegment();
		if (!url.startsWith("file:") || name == null || !name.endsWith(".html"))
			return false;
		name = name.substring(0, name.length() - 5);
		if (mPages.contains(name))
		{
			mPager.setCurrentItem(mPages.indexOf(name));
			return true;
		}
		List<String> subPages = mInterface.getSubPages(fromPage);
		if (!subPages.contains(name))
			return false;
		mActivity.pushPagerAdapter(new HtmlPagerAdapter(mActivity, mInterface, subPages, getCurrPageIdx()), subPages.indexOf(name));
		return true;
	}

	@Override
	public int getCount()
	{
		return mPages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		WebView view = mViews.get(position);
		if (view == null)
		{
			view = new WebView(container.getContext());
			view.getSettings().setAllowFileAccess(true);
			final String page = mPages.get(position);
			view.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView v, String url)
				{
					return openLink(page, url);
				}
			});
			load(view, page);
			mViews.put(position, view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
		if (!mDetaching)
		{
			mViews.remove(position);
			((WebView) object).destroy();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
