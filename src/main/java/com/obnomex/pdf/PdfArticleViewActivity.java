package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the activity that shows the articles of a PDF issue in a pager, each as HTML from the group's article-view
 * template (PdfArticleJsonHtmlLoader); the app registers its own (PdfReader.Initializer.setPdfArticleViewActivityClass).
 */
public abstract class PdfArticleViewActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener
{
	public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
	public static final String EXTRA_PAGE_MEDIA = "pdfPageMedia";
	public static final String EXTRA_RAW_PAGE_IDX = "pdfRawPageIdx";
	public static final String ARG_FRAGMENT_IDX = "fragmentIdxARG";
	/** the request of the article view; it answers with the raw index + 1 of the article's page (the reader goes there) */
	public static final int REQUEST_SHOW_ARTICLE = 0x7a11;
	protected static final String PREF_FONT_SIZE = "pdfArticleFontSize";

	/** the pages get the template's folder as base URL (for its CSS and scripts), else the issue's folder */
	public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL = false;

	protected PdfMedia mPdfMedia;
	/** the media of the tapped page (PdfMedia.encodeMediaToJson) and its raw index */
	protected String mPageMedia;
	protected int mRawPageIdx;
	protected List<PdfMediaItem> mArticles;
	protected int mSelectedArticleIdx;
	protected int mPageNo;
	protected ViewPager mPager;
	protected PagerAdapter mAdapter;
	protected ArticleFragment mCurrArticleFragment;
	protected boolean mTablet;
	/** the CSS font sizes to choose from, and the index of the chosen one */
	protected String[] mArticleJsonHtmlTemplateFontSizes = {"100%"};
	protected int mSize;
	protected PdfArticleJsonHtmlLoader mArticleJsonLoader;
	protected ArticleTimeTracker mArticleTimeTracker;

	/** starts the registered article activity on the item, with the reader's properties; false if none is registered */
	public static boolean showArticle(Activity ctx, PdfMedia.PdfMediaItem item, PdfMedia media)
	{
		Class<? extends Activity> activityClass = PdfReader.get().mArticleViewActivityClass;
		List<PdfMediaItem> pageMedia = media != null ? media.getMediaForPage(item.getRawPageIdx()) : null;
		if (activityClass == null || pageMedia == null || !pageMedia.contains(item))
			return false;

		Intent intent = new Intent(ctx, activityClass);
		if (ctx instanceof PdfReaderBaseActivity)
			((PdfReaderBaseActivity) ctx).writePropertiesToIntent(intent);
		intent.putExtra(EXTRA_PAGE_MEDIA, PdfMedia.encodeMediaToJson(pageMedia));
		intent.putExtra(EXTRA_RAW_PAGE_IDX, item.getRawPageIdx());
		intent.putExtra(EXTRA_SELECTED_MEDIA_IDX, pageMedia.indexOf(item));
		ctx.startActivityForResult(intent, REQUEST_SHOW_ARTICLE);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// the pager makes its pages anew
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			for (Fragment f : getSupportFragmentManager().getFragments())
				if (f instanceof ArticleFragment)
					t.remove(f);
			t.commitNowAllowingStateLoss();
		}

		mPdfMedia = PdfMediaManager.getMedia(getMediaDir());
		mArticles = new ArrayList<>();
		if (mPdfMedia != null && !decodeCustomArticleJsonList(mArticles, getIntent()))
		{
			// the articles of the tapped page
			List<PdfMediaItem> pageMedia = mPdfMedia.decodeMediaFromJson(mPageMedia, mRawPageIdx);
			int selected = getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
			for (int i = 0; i < pageMedia.size(); i++)
			{
				if (!(pageMedia.get(i) instanceof PdfArticleJson || pageMedia.get(i) instanceof PdfMedia.PdfArticleHtml))
					continue;
				if (i == selected)
					getIntent().putExtra(EXTRA_SELECTED_MEDIA_IDX, mArticles.size());
				mArticles.add(pageMedia.get(i));
			}
		}
		mSelectedArticleIdx = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_SELECTED_MEDIA_IDX)
				: getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
		if (mSelectedArticleIdx < 0 || mSelectedArticleIdx >= mArticles.size())
			mSelectedArticleIdx = 0;
		if (mArticles.isEmpty())
			finish();

		onCreateSpec(savedInstanceState);
		if (isFinishing())
			return;

		mSize = loadFontSize();
		if (mPager.getCurrentItem() != mSelectedArticleIdx)
			mPager.setCurrentItem(mSelectedArticleIdx, false);
		else
			onPageSelected(mSelectedArticleIdx);
	}

	/** builds the screen: sets mPager and gives it mAdapter (createArticlePagerAdapter) and this as listener */
	protected abstract void onCreateSpec(Bundle savedInstanceState);

	public abstract ArticleFragment createArticleFragment();

	/** may put another set of articles than those of the tapped page into outList; true if it did */
	protected boolean decodeCustomArticleJsonList(List<PdfMediaItem> outList, Intent args)
	{
		return false;
	}

	@Override
	protected void readPropertiesFromIntent()
	{
		super.readPropertiesFromIntent();
		mPageMedia = getIntent().getStringExtra(EXTRA_PAGE_MEDIA);
		mRawPageIdx = getIntent().getIntExtra(EXTRA_RAW_PAGE_IDX, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_SELECTED_MEDIA_IDX, mSelectedArticleIdx);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mSelectedArticleIdx < mArticles.size())
			getTimeTracker().startReading(mSelectedArticleIdx);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getTimeTracker().stopReading();
	}

	public PagerAdapter createArticlePagerAdapter()
	{
		return new ArticlePagerAdapter();
	}

	public List<PdfMediaItem> getArticles()
	{
		return mArticles;
	}

	/** the issue's folder, with the files the articles name */
	public File getMediaDir()
	{
		return getPdfDir();
	}

	public PdfArticleJsonHtmlLoader getArticleJsonLoader()
	{
		if (mArticleJsonLoader == null)
			mArticleJsonLoader = new PdfArticleJsonHtmlLoader(mPdfAVCustomTemplatePath != null ? new File(mPdfAVCustomTemplatePath) : null, getMediaDir());
		return mArticleJsonLoader;
	}

	public ArticleTimeTracker getTimeTracker()
	{
		if (mArticleTimeTracker == null)
			mArticleTimeTracker = new PdfMediaItemArticleTimeTracker(mArticles, getPdfIssueId());
		return mArticleTimeTracker;
	}

	/** the saved index into mArticleJsonHtmlTemplateFontSizes, at first that of "100%" */
	public int loadFontSize()
	{
		int size = App.getPreferences().getInt(PREF_FONT_SIZE, Arrays.asList(mArticleJsonHtmlTemplateFontSizes).indexOf("100%"));
		return Math.max(0, Math.min(size, mArticleJsonHtmlTemplateFontSizes.length - 1));
	}

	public void saveFontSize(int size)
	{
		App.editPreferences().putInt(PREF_FONT_SIZE, size).apply();
	}

	public void layoutOnIncFontSize(View v)
	{
		setFontSize(mSize + 1);
	}

	public void layoutOnDecFontSize(View v)
	{
		setFontSize(mSize - 1);
	}

	/** shows the articles in that font size */
	protected void setFontSize(int size)
	{
		mSize = Math.max(0, Math.min(size, mArticleJsonHtmlTemplateFontSizes.length - 1));
		for (Fragment f : getSupportFragmentManager().getFragments())
			if (f instanceof ArticleFragment)
				((ArticleFragment) f).setup();
	}

	@Override
	public void onPageSelected(int position)
	{
		mSelectedArticleIdx = position;
		PdfMediaItem item = mArticles.get(position);
		mPageNo = item instanceof PdfArticleJson ? ((PdfArticleJson) item).getPageNo() : item.getRawPageIdx();
		getTimeTracker().startReading(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/** one page per article; the page on screen is mCurrArticleFragment */
	protected class ArticlePagerAdapter extends FragmentStatePagerAdapter
	{
		public ArticlePagerAdapter()
		{
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount()
		{
			return mArticles.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			ArticleFragment f = createArticleFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_FRAGMENT_IDX, position);
			f.setArguments(args);
			return f;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			mCurrArticleFragment = (ArticleFragment) object;
		}
	}

	/** the page of the article at mIdx (argument ARG_FRAGMENT_IDX); the subclass makes the view and sets mWebView */
	public static class ArticleFragment extends Fragment
	{
		protected int mIdx;
		protected WebView mWebView;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			setup();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt(ARG_FRAGMENT_IDX, mIdx);
		}

		@Override
		public void onDestroyView()
		{
			if (mWebView != null)
				mWebView.destroy();
			mWebView = null;
			super.onDestroyView();
		}

		/** loads the article into the web view: an article JSON through the template, an HTML article from its "url" */
		protected void setup()
		{
			PdfArticleViewActivity a = (PdfArticleViewActivity) getActivity();
			if (a == null || mWebView == null || mIdx < 0 || mIdx >= a.getArticles().size())
				return;
			PdfMediaItem item = a.getArticles().get(mIdx);
			if (item instanceof PdfArticleJson)
			{
				String html = a.getArticleJsonLoader().loadArticle((PdfArticleJson) item, a.mArticleJsonHtmlTemplateFontSizes[a.mSize]).getHtml(true);
				File baseDir = USE_HTML_TEMPLATE_DIR_AS_BASE_URL && a.mPdfAVCustomTemplatePath != null ? new File(a.mPdfAVCustomTemplatePath) : a.getMediaDir();
				mWebView.loadDataWithBaseURL("file://" + baseDir.getAbsolutePath() + "/", html, "text/html", "utf-8", null);
			}
			else
			{
				String url = item.getItemJsonObject().optString("url");
				mWebView.loadUrl(url.contains("://") ? url : "file://" + new File(a.getMediaDir(), url).getAbsolutePath());
			}
		}

		public void reloadArticle(int idx)
		{
			mIdx = idx;
			setup();
		}

		public WebView getArticleWebView()
		{
			return mWebView;
		}
	}
}
