package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers (days in the default time zone).
 */
public class DateUtils
{
	/** the start (00:00:00.000) of the date's day */
	public static Date normalizeToDayStart(Date date)
	{
		// Uses the JVM's default time zone at each call; HOUR_OF_DAY, unlike HOUR, also takes
		// afternoon times to midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Null on either side, even both, is never the same day.
	 */
	public static boolean isSameDay(Date date1, Date date2)
	{
		if (date1 == null || date2 == null)
			return false;
		return normalizeToDayStart(date1).equals(normalizeToDayStart(date2));
	}
}
