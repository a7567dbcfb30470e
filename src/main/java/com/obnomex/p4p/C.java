package com.obnomex.p4p;

import android.os.Build;

import com.obnomex.p4plib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The framework's configuration. An app changes the static switches in App.setupConfig.
 */
public class C
{
	public static C get = new C();

	/** layout of the in-app messages dialog, 0 = feature off */
	public static int INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog_fullscreen;
	/** layout of the hello message dialog, 0 = feature off */
	public static int HELLO_MESSAGE_DIALOG_LAYOUT = R.layout.hello_message_dialog_fullscreen;
	/** view that shows the hello message dialog in place, 0 = shown as a dialog */
	public static int HELLO_MESSAGE_CONTAINER_ID = 0;
	/** view that shows the in-app messages in place, 0 = shown as a dialog */
	public static int INAPP_MESSAGE_CONTAINER_ID = 0;

	/** a build for the stores (false: debugging aids such as WebView debugging are on) */
	public static boolean IS_LIVE_BUILD = false;
	/** the app syncs with the cloud (CloudManager) */
	public static boolean USES_CLOUD = false;
	public static boolean USES_LOCAL_LAST_READ_PAGE = true;
	public static boolean USES_CLOUD_BOOKMARKS = false;
	public static boolean USES_PAGE_BY_PAGE_PDF = false;
	public static boolean USE_APPID = true;

	public static String DEFAULT_PREFERENCES = "p4p";
	public static DateFormat SDF_dd_dot_MM_dot_yyyy = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

	/** key of the obfuscated data caches */
	public String ARCHIVE_STORE_SK = "p4pArchiveStore";

	public String getAndroidOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public String getAndroidHardwareName()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
