package com.obnomex.p4p.model;

import java.util.ArrayList;

/**
 * The forced-update rule: an app whose version is below the server's minimum version must be updated.
 */
public class ForcedUpdateCheck
{
	/** the number a part of a version starts with ("16-beta": 16), 0 without one */
	static int versionPart(String part)
	{
		// The "0" prefix makes an empty or non-numeric part parse to 0. For example, "16-beta"
		// becomes "016", which is 16.
		return Integer.parseInt("0" + part.replaceAll("\\D.*", ""));
	}

	/** compares dotted version numbers: &lt;0, 0 or &gt;0 */
	static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// Missing parts count as 0, so "2.1" equals "2.1.0". Parts compare as numbers, so "2.10"
		// is greater than "2.9".
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			int va = i < pa.length ? versionPart(pa[i]) : 0;
			int vb = i < pb.length ? versionPart(pb[i]) : 0;
			if (va != vb)
				return va < vb ? -1 : 1;
		}
		return 0;
	}

	public static boolean isUpdateForced(String appVersion, MainJSON mainJson)
	{
		String min = mainJson.getAndroidMinVersion();
		// A missing or empty minimum never forces an update.
		return min != null && min.length() > 0 && compareVersions(appVersion, min) < 0;
	}

	/**
	 * Runs the rule for versions around the server's minimum.
	 * @return one line per version: the version, and whether it must be updated
	 */
	public static ArrayList<String> forceUpdateCheckTest(MainJSON mainJson)
	{
		ArrayList<String> results = new ArrayList<>();
		String min = mainJson.getAndroidMinVersion();
		if (min == null || min.length() == 0)
		{
			results.add("no androidMinVersion: no update is forced");
			return results;
		}
		String[] parts = min.split("\\.");
		int last = versionPart(parts[parts.length - 1]);
		// For min "4.2.7" the stem is "4.2." and the versions tested are "4.2.6", "4.2.7" and
		// "4.2.8". When the last part is 0, the lower version is "0".
		String stem = min.substring(0, min.length() - parts[parts.length - 1].length());
		String[] versions = { last > 0 ? stem + (last - 1) : "0", min, stem + (last + 1) };
		for (String version : versions)
			results.add(version + ": " + (isUpdateForced(version, mainJson) ? "update forced" : "ok"));
		return results;
	}
}
