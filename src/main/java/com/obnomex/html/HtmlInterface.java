package com.obnomex.html;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTML issue in its folder: PagesMap.json ({"pageCount": N}), the pages 1.html … N.html, and the sub-pages of a
 * page P as P_1.html, P_2.html … (a nested pager that P's links lead into). Builds the pager adapters.
 */
public class HtmlInterface
{
	protected final HtmlReaderActivity mActivity;
	protected final File mRootDir;
	protected HtmlPagerAdapter mMainAdapter;

	public HtmlInterface(HtmlReaderActivity activity, String viewRoot)
	{
		mActivity = activity;
		mRootDir = new File(viewRoot);
	}

	/** reads the page count (a preview keeps its first pages); runs in the background */
	public boolean performLoadingHtmlIssue() throws Exception
	{
		String map = new String(Files.readAllBytes(new File(mRootDir, "PagesMap.json").toPath()), StandardCharsets.UTF_8);
		int count = new JSONObject(map).getInt("pageCount");
		if (mActivity.getHtmlMaxPreviewPages() > 0)
			count = Math.min(count, mActivity.getHtmlMaxPreviewPages());
		List<String> pages = new ArrayList<>();
		for (int i = 1; i <= count; i++)
			pages.add(String.valueOf(i));
		mMainAdapter = new HtmlPagerAdapter(mActivity, this, pages, -1);
		return true;
	}

	public HtmlPagerAdapter getMainAdapter()
	{
		return mMainAdapter;
	}

	public File getPageFile(String page)
	{
		return new File(mRootDir, page + ".html");
	}

	/** the sub-pages of a page that are there */
	public List<String> getSubPages(String page)
	{
		List<String> pages = new ArrayList<>();
		while (getPageFile(page + "_" + (pages.size() + 1)).exists())
			pages.add(page + "_" + (pages.size() + 1));
		return pages;
	}

	public void release()
	{
		if (mMainAdapter != null)
			mMainAdapter.destroyCache();
	}
}
