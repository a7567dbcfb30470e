package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * What a TMGSFilterController may offer: the searchable date range and groups.
 */
public interface TMGSFilterControllerDataProvider
{
	Date getMaxSearchDate();

	Date getMinSearchDate();

	List<PdfGroup> getSearchablePdfGroups();

	/** the longest selectable date range in days, null if there is no limit */
	String getSelectableDateRangeLimitParam();
}
