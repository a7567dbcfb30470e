package com.obnomex.util;

/**
 * Text formatting helpers (sizes, percentages).
 */
public class TextUtils
{
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

	/**
	 * @return the size in the largest unit (B, KB, MB, GB) that keeps the value at 1 or more, e.g. "3.4 MB"
	 */
	public static String formatSizeSmart(long size)
	{
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		if (unit == 0)
			return size + " " + SIZE_UNITS[0];
		return String.format("%.1f %s", value, SIZE_UNITS[unit]);
	}

	/**
	 * @return the size in megabytes with one decimal, e.g. "1.2 MB"
	 */
	public static String formatSizeToMB(long size)
	{
		return String.format("%.1f MB", size / (1024.0 * 1024.0));
	}

	/**
	 * @return progress of max as a whole percentage, e.g. "42%"
	 */
	public static CharSequence getPercent(int progress, int max)
	{
		int percent = max > 0 ? (int) (progress * 100L / max) : 0;
		return percent + "%";
	}

	/**
	 * @return the text without its HTML tags, entities decoded and line breaks kept; null for null
	 */
	public static String removeHtmlTags(String html)
	{
		if (html == null)
			return null;
		return android.text.Html.fromHtml(html.replaceAll("<[^>]*>", "").replace("\n", "<br>")).toString().trim();
	}
}
