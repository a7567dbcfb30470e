/*
 * Holds one immutable archive-filter setting, built only through Builder. To edit a filter, start
 * from new Builder(filter), change fields and call build(). To persist it, toJSONObject writes the
 * filter and TMGSFilter(JSONObject) reads that JSON back into an equal filter. The default-date
 * flag is kept apart from the dates themselves, so callers can tell a range the user chose from
 * one the app filled in.
 */
package com.obnomex.p4p.tmgs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The archive's filter: chosen groups (none: all), date range (unset: the whole searchable range) and option.
 * A default date range always ends at the newest searchable date.
 */
public class TMGSFilter
{
	public enum SELECTED_OPTION
	{
		ALL_ISSUES, ACCESSIBLE_ISSUES, DOWNLOADED_ISSUES
	}

	private final List<Integer> mSelectedPdfGroupsIds;
	private final Date mStartDate;
	private final Date mEndDate;
	private final boolean mDateSetupIsDefault;
	private final SELECTED_OPTION mSelectedOption;

	private TMGSFilter(Builder builder)
	{
		// Copied, so later changes to the builder do not reach a filter already built.
		mSelectedPdfGroupsIds = new ArrayList<>(builder.mGroupIds);
		mStartDate = builder.mStartDate;
		mEndDate = builder.mEndDate;
		mDateSetupIsDefault = builder.mDateSetupIsDefault;
		mSelectedOption = builder.mOption;
	}

	/** the filter as toJSONObject() wrote it */
	public TMGSFilter(JSONObject json)
	{
		this(new Builder(json));
	}

	public JSONObject toJSONObject()
	{
		try
		{
			JSONObject json = new JSONObject().put("groupIds", new JSONArray(mSelectedPdfGroupsIds))
					.put("dateSetupIsDefault", mDateSetupIsDefault).put("option", mSelectedOption.name());
			// Dates are stored as epoch milliseconds and left out when unset, which the JSON
			// constructor reads back as null.
			if (mStartDate != null)
				json.put("startDate", mStartDate.getTime());
			if (mEndDate != null)
				json.put("endDate", mEndDate.getTime());
			return json;
		}
		catch (JSONException e)
		{
			// JSONException is checked, so it is rethrown unchecked to keep the method's signature
			// free of it.
			throw new IllegalStateException(e);
		}
	}

	public List<Integer> getSelectedPdfGroupsIds()
	{
		return mSelectedPdfGroupsIds;
	}

	public Date getStartDate()
	{
		return mStartDate;
	}

	public Date getEndDate()
	{
		return mEndDate;
	}

	boolean isDateSetupDefault()
	{
		return mDateSetupIsDefault;
	}

	public SELECTED_OPTION getSelectedOption()
	{
		return mSelectedOption;
	}

	public static class Builder
	{
		private final List<Integer> mGroupIds = new ArrayList<>();
		private Date mStartDate;
		private Date mEndDate;
		private boolean mDateSetupIsDefault;
		private SELECTED_OPTION mOption = SELECTED_OPTION.ALL_ISSUES;

		public Builder()
		{
		}

		public Builder(TMGSFilter filter)
		{
			mGroupIds.addAll(filter.mSelectedPdfGroupsIds);
			mStartDate = filter.mStartDate;
			mEndDate = filter.mEndDate;
			mDateSetupIsDefault = filter.mDateSetupIsDefault;
			mOption = filter.mSelectedOption;
		}

		private Builder(JSONObject json)
		{
			JSONArray ids = json.optJSONArray("groupIds");
			for (int i = 0; ids != null && i < ids.length(); i++)
				mGroupIds.add(ids.optInt(i));
			// has() is checked first, because optLong alone would turn a missing date into epoch 0
			// instead of null.
			mStartDate = json.has("startDate") ? new Date(json.optLong("startDate")) : null;
			mEndDate = json.has("endDate") ? new Date(json.optLong("endDate")) : null;
			mDateSetupIsDefault = json.optBoolean("dateSetupIsDefault");
			// A missing option falls back to ALL_ISSUES, but an unknown name makes valueOf throw
			// IllegalArgumentException.
			mOption = SELECTED_OPTION.valueOf(json.optString("option", SELECTED_OPTION.ALL_ISSUES.name()));
		}

		/** empty: all groups */
		public Builder setSelectedPdfGroupsIds(List<Integer> ids)
		{
			mGroupIds.clear();
			mGroupIds.addAll(ids);
			return this;
		}

		/** a date set by hand ends the default range */
		public Builder setStartDate(Date date)
		{
			mStartDate = date;
			mDateSetupIsDefault = false;
			return this;
		}

		public Builder setEndDate(Date date)
		{
			mEndDate = date;
			mDateSetupIsDefault = false;
			return this;
		}

		/**
		 * Only sets the flag and leaves the dates unchanged, so order matters. setStartDate(d)
		 * followed by this call gives a default range, while the reverse order gives a non-default
		 * one.
		 */
		public Builder assumeCurrentDateSetupIsDefault()
		{
			mDateSetupIsDefault = true;
			return this;
		}

		public Builder setSelectedOption(SELECTED_OPTION option)
		{
			mOption = option;
			return this;
		}

		public TMGSFilter build()
		{
			return new TMGSFilter(this);
		}
	}
}
