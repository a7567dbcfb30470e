package com.obnomex.p4p.tmgs;

import java.util.Date;

/**
 * What the TMGS part (the archive's search and bookmarks) asks of the app.
 */
public interface TMGSAppCallback
{
	void appSessionStarted();

	void appSessionEnded();

	/** the newest date the archive search offers */
	Date getMaxSearchDate();

	/** the longest selectable date range in days, null if there is no limit */
	String getSelectableDateRangeLimitParam();

	TMGSBookmarksIO getBookmarksIO();
}
