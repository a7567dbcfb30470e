/*
 * Turns taps on the three filter buttons into dialogs whose choices build a new TMGSFilter and
 * pass it to the callback. Each click hides the keyboard and resolves the stored filter through
 * getCurrentFilter, which fills an empty group selection and unset or default dates from the data
 * provider. The dialogs display that resolved filter, but they build their changes from the stored
 * mFilter, so its empty or default parts stay as they are. setFilter and
 * setTMGSFilterControllerDataProvider must both be called before any click, because resolving
 * needs both of them.
 */
package com.obnomex.p4p.tmgs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The filter bar: its buttons tmgsFilterBtnDates / tmgsFilterBtnIssues / tmgsFilterBtnOptions open a dialog each,
 * whose choice makes the new filter.
 */
public class TMGSFilterController implements View.OnClickListener
{
	public interface Callback
	{
		void onFiltersChanged(TMGSFilter filter);

		Fragment getFragment();

		void hideKeyboard();
	}

	/**
	 * Converts the range limit from days to milliseconds; a day is counted as a flat 24 hours.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Callback mCallback;
	private final View mDatesButton;
	private final View mIssuesButton;
	private final View mOptionsButton;
	private TMGSFilterControllerDataProvider mDataProvider;
	private TMGSFilter mFilter;

	public TMGSFilterController(ViewGroup root, Callback callback)
	{
		mCallback = callback;
		mDatesButton = root.findViewById(R.id.tmgsFilterBtnDates);
		mIssuesButton = root.findViewById(R.id.tmgsFilterBtnIssues);
		mOptionsButton = root.findViewById(R.id.tmgsFilterBtnOptions);
		mDatesButton.setOnClickListener(this);
		mIssuesButton.setOnClickListener(this);
		mOptionsButton.setOnClickListener(this);
	}

	public void setTMGSFilterControllerDataProvider(TMGSFilterControllerDataProvider provider)
	{
		mDataProvider = provider;
	}

	/**
	 * With notify false the filter is only stored; every dialog choice goes through changeFilter
	 * and passes true.
	 */
	public void setFilter(TMGSFilter filter, boolean notify)
	{
		mFilter = filter;
		if (notify)
			mCallback.onFiltersChanged(filter);
	}

	/** the filter with no groups as all searchable groups, and a default or unset range as the searchable one */
	public TMGSFilter getCurrentFilter()
	{
		if (mFilter == null)
			return null;
		TMGSFilter.Builder builder = new TMGSFilter.Builder(mFilter);
		if (mFilter.getSelectedPdfGroupsIds().isEmpty())
		{
			List<Integer> ids = new ArrayList<>();
			for (PdfGroup group : searchableGroups())
				ids.add(group.getGroupId());
			builder.setSelectedPdfGroupsIds(ids);
		}
		Date min = DateUtils.normalizeToDayStart(mDataProvider.getMinSearchDate());
		// A start date the user picked is kept; only an unset start, or a default start later than
		// the provider's minimum day, is widened to that minimum.
		if (mFilter.getStartDate() == null || (mFilter.isDateSetupDefault() && mFilter.getStartDate().after(min)))
			builder.setStartDate(min);
		// An unset or default end becomes the last millisecond of the provider's maximum day.
		if (mFilter.getEndDate() == null || mFilter.isDateSetupDefault())
			builder.setEndDate(dayEnd(mDataProvider.getMaxSearchDate()));
		return builder.build();
	}

	@Override
	public void onClick(View v)
	{
		mCallback.hideKeyboard();
		TMGSFilter current = getCurrentFilter();
		if (current == null)
			return;
		Context context = mCallback.getFragment().requireContext();
		// The buttons are matched by identity against the views found in the constructor.
		if (v == mDatesButton)
			showDatesDialog(context, current);
		else if (v == mIssuesButton)
			showIssuesDialog(context, current);
		else if (v == mOptionsButton)
			showOptionsDialog(context, current);
	}

	private void showDatesDialog(final Context context, final TMGSFilter current)
	{
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		String[] items = {context.getString(R.string.tmgs_dates_from, format.format(current.getStartDate())),
				context.getString(R.string.tmgs_dates_to, format.format(current.getEndDate())),
				context.getString(R.string.tmgs_dates_all)};
		new AlertDialog.Builder(context).setTitle(R.string.tmgs_filter_dates).setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The third item, "all", clears both dates and marks the setup as default, so
				// getCurrentFilter widens them to the whole searchable range again.
				if (which == 2)
					changeFilter(new TMGSFilter.Builder(mFilter).setStartDate(null).setEndDate(null).assumeCurrentDateSetupIsDefault());
				else
					pickDate(context, current, which == 0);
			}
		}).setNegativeButton(R.string.tmgs_cancel, null).show();
	}

	private void pickDate(Context context, final TMGSFilter current, final boolean start)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(start ? current.getStartDate() : current.getEndDate());
		DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				Calendar picked = Calendar.getInstance();
				// clear() drops the time fields, so a picked start is exactly midnight of the
				// chosen day.
				picked.clear();
				picked.set(year, month, day);
				Date from = start ? picked.getTime() : current.getStartDate();
				Date to = start ? current.getEndDate() : dayEnd(picked.getTime());
				// If the range is inverted, it collapses to the one picked day. Example: the end
				// is 10.03 and the user picks 15.03 as start, so the end becomes 15.03
				// 23:59:59.999.
				if (from.after(to))
				{
					if (start)
						to = dayEnd(from);
					else
						from = DateUtils.normalizeToDayStart(to);
				}
				// Example: with a limit of "30" and the end on 31.03, picking 01.01 as start moves
				// the end to 31.01 00:00. A limit of 0 or below never clamps.
				long limit = rangeLimitDays() * DAY_MS;
				if (limit > 0 && to.getTime() - from.getTime() > limit)
				{
					if (start)
						to = new Date(from.getTime() + limit);
					else
						from = new Date(to.getTime() - limit);
				}
				changeFilter(new TMGSFilter.Builder(mFilter).setStartDate(from).setEndDate(to));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// The picker only offers whole days inside the provider's searchable range.
		picker.getDatePicker().setMinDate(DateUtils.normalizeToDayStart(mDataProvider.getMinSearchDate()).getTime());
		picker.getDatePicker().setMaxDate(dayEnd(mDataProvider.getMaxSearchDate()).getTime());
		picker.show();
	}

	private void showIssuesDialog(Context context, TMGSFilter current)
	{
		final List<PdfGroup> groups = searchableGroups();
		String[] names = new String[groups.size()];
		final boolean[] checked = new boolean[groups.size()];
		for (int i = 0; i < groups.size(); i++)
		{
			names[i] = groups.get(i).getName();
			// Boxes are checked from the resolved filter, so an empty stored selection shows every
			// group as checked.
			checked[i] = current.getSelectedPdfGroupsIds().contains(groups.get(i).getGroupId());
		}
		new AlertDialog.Builder(context).setTitle(R.string.tmgs_filter_issues)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						checked[which] = isChecked;
					}
				}).setPositiveButton(R.string.tmgs_apply, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// none or all chosen: all groups, also those that come later
						List<Integer> ids = new ArrayList<>();
						for (int i = 0; i < groups.size(); i++)
						{
							if (checked[i])
								ids.add(groups.get(i).getGroupId());
						}
						if (ids.size() == groups.size())
							ids.clear();
						changeFilter(new TMGSFilter.Builder(mFilter).setSelectedPdfGroupsIds(ids));
					}
				}).setNegativeButton(R.string.tmgs_cancel, null).show();
	}

	private void showOptionsDialog(Context context, TMGSFilter current)
	{
		new AlertDialog.Builder(context).setTitle(R.string.tmgs_filter_options)
				.setSingleChoiceItems(R.array.tmgs_options, current.getSelectedOption().ordinal(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A single-choice click does not close the dialog by itself.
						dialog.dismiss();
						changeFilter(new TMGSFilter.Builder(mFilter).setSelectedOption(TMGSFilter.SELECTED_OPTION.values()[which]));
					}
				}).setNegativeButton(R.string.tmgs_cancel, null).show();
	}

	private void changeFilter(TMGSFilter.Builder builder)
	{
		setFilter(builder.build(), true);
	}

	private List<PdfGroup> searchableGroups()
	{
		List<PdfGroup> groups = new ArrayList<>();
		// Null groups are dropped, so the indexes of the issues dialog line up with the groups
		// list.
		for (PdfGroup group : mDataProvider.getSearchablePdfGroups())
		{
			if (group != null)
				groups.add(group);
		}
		return groups;
	}

	/** the selectable range's limit in days, 0 if none */
	private int rangeLimitDays()
	{
		String param = mDataProvider.getSelectableDateRangeLimitParam();
		try
		{
			// Surrounding spaces are ignored (" 30 " gives 30); null or unparsable text gives 0,
			// meaning no limit.
			return param != null ? Integer.parseInt(param.trim()) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Returns the start of the next day minus one millisecond. Example: 10.03 14:00 becomes 10.03
	 * 23:59:59.999.
	 */
	private static Date dayEnd(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtils.normalizeToDayStart(date));
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MILLISECOND, -1);
		return cal.getTime();
	}
}
