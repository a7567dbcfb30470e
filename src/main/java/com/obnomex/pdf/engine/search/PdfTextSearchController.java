package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The full-text search of the reader: watches the search field, searches each phrase of at least
 * getMinSearchPhraseLen() characters in a PdfTextSearchTask and shows the hits in the results list, with a row
 * "scanning" at the end while the task runs. A tap on a hit goes to its page.
 */
public class PdfTextSearchController extends BaseAdapter implements TextWatcher, AdapterView.OnItemClickListener
{
	/** a row of the results list */
	public class ItemViewHolder
	{
		/**
		 * Null for the indicator row after the hits.
		 */
		protected PdfTextSearchResult mResult;
		protected TextView mText;

		public ItemViewHolder(View itemView)
		{
			mText = itemView.findViewById(R.id.pdfTextSearchItemText);
		}

		public void setup(PdfTextSearchResult result)
		{
			mResult = result;
			// Shows the first printed page number only, also for a double page.
			int pageNo = result.getPage().getLogicalPageNumber()[0];
			mText.setText(Html.fromHtml(mText.getContext().getString(R.string.pdf_text_search_result_page, pageNo)
					+ result.getResultText()));
		}

		/** the row after the hits while the search runs; logicalPageNo: the page being scanned (null if unknown) */
		public void setupAsScannedPageIndicator(int[] logicalPageNo)
		{
			mResult = null;
			if (logicalPageNo != null)
				mText.setText(mText.getContext().getString(R.string.pdf_text_search_item_scanning_page, logicalPageNo[0]));
			else
				mText.setText(R.string.pdf_text_search_item_scanning);
		}

		/** the row after the hits once the search is over (after its last page, rawPageIdx) */
		public void setupAsScanCompletedIndicator(int rawPageIdx)
		{
			mResult = null;
			mText.setText(null);
		}
	}

	protected final PdfTextSearchProvider mProvider;
	/**
	 * Tasks report from their own threads. Results are posted here to reach the UI thread.
	 */
	protected final Handler mUIHandler = new Handler(Looper.getMainLooper());
	protected ListView mResultsList;
	protected EditText mSearchEdit;
	protected List<PdfTextSearchResult> mCurrentResults = new ArrayList<>();
	protected PdfTextSearchTask mCurrentTask;
	protected boolean mScanComplete = true;
	/** the rows: the results, and the "scanning" row while a task runs */
	protected int mCount;
	/** the printed page numbers of the page that the task is scanning */
	protected volatile int[] mCurrentScanTargetLogicalPageNo;
	/** shows the current results (post it to the UI thread) */
	protected final Runnable mNotifyDataSetChanged = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (PdfTextSearchController.this)
			{
				showResults();
			}
		}
	};

	public PdfTextSearchController(PdfTextSearchProvider provider)
	{
		mProvider = provider;
	}

	public int getMinSearchPhraseLen()
	{
		return 3;
	}

	public synchronized void setResultsListView(ListView resultsList)
	{
		mResultsList = resultsList;
		resultsList.setAdapter(this);
		resultsList.setOnItemClickListener(this);
	}

	public synchronized void setSearchEdit(EditText searchEdit)
	{
		mSearchEdit = searchEdit;
		searchEdit.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public synchronized void afterTextChanged(Editable s)
	{
		// Trimmed, with runs of whitespace collapsed, so "a  b " and "a b" are the same phrase.
		// The same phrase keeps the running task.
		String phrase = s.toString().trim().replaceAll("\\s+", " ");
		if (mCurrentTask != null && phrase.equals(mCurrentTask.getSearchPhrase()))
			return;

		// A new phrase drops the old hits.
		cancel();
		mCurrentResults = new ArrayList<>();
		// A shorter phrase starts no task and shows an empty list without the scanning row.
		if (phrase.length() >= getMinSearchPhraseLen())
		{
			mScanComplete = false;
			mCurrentTask = new PdfTextSearchTask(mProvider, phrase, this);
			mCurrentTask.start();
		}
		showResults();
	}

	/** stops the running search; the hits found so far stay */
	public synchronized void cancel()
	{
		if (mCurrentTask != null)
			mCurrentTask.cancel();
		mCurrentTask = null;
		mScanComplete = true;
		showResults();
	}

	public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> diff,
			List<PdfTextSearchResult> all)
	{
		postResults(task, all, false);
	}

	public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> results)
	{
		postResults(task, results, true);
	}

	/** shows the results of the current task on the UI thread (the tasks report from their own) */
	protected void postResults(final PdfTextSearchTask task, List<PdfTextSearchResult> results, final boolean complete)
	{
		// Copied so the task can keep adding to its own list while the UI shows this one.
		final List<PdfTextSearchResult> copy = new ArrayList<>(results);
		mUIHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (PdfTextSearchController.this)
				{
					// Drops reports from a task that was cancelled or replaced in the meantime.
					if (task != mCurrentTask)
						return;
					mCurrentResults = copy;
					mScanComplete = complete;
					showResults();
				}
			}
		});
	}

	protected void showResults()
	{
		// mCount changes only here, right before notifyDataSetChanged(), so the list never sees a
		// count that it was not told about.
		mCount = mCurrentResults.size() + (mScanComplete ? 0 : 1);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mCount;
	}

	@Override
	public Object getItem(int position)
	{
		// The scanning row has no item.
		return position < mCurrentResults.size() ? mCurrentResults.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	protected int getItemLayoutId()
	{
		return R.layout.pdf_text_search_item;
	}

	protected ItemViewHolder createItemViewHolder(View v)
	{
		return new ItemViewHolder(v);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
			convertView.setTag(createItemViewHolder(convertView));
		}
		ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
		if (position < mCurrentResults.size())
			holder.setup(mCurrentResults.get(position));
		else if (mScanComplete)
			holder.setupAsScanCompletedIndicator(mProvider.getPageCount() - 1);
		else
			holder.setupAsScannedPageIndicator(mCurrentScanTargetLogicalPageNo);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		// A tap on the scanning row does nothing.
		if (reader != null && position < mCurrentResults.size())
			reader.selectRawPageIdx(new int[]{mCurrentResults.get(position).getPage().getIdx()}, false);
	}
}
