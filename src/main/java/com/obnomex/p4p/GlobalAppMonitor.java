package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Counts the app's started components (foreground while more than zero) and tells whether code runs in the app's main
 * process.
 */
public class GlobalAppMonitor
{
	private static int mStartedComponents;

	public static synchronized void componentStart(Activity activity)
	{
		if (mStartedComponents++ == 0 && App.get() != null)
			App.get().onAppActivated();
	}

	public static synchronized void componentStop(Activity activity)
	{
		if (mStartedComponents > 0 && --mStartedComponents == 0 && App.get() != null)
			App.get().onAppDeactivated();
	}

	/**
	 * @return true if the current process is the app's main process (its name is the package name)
	 */
	public static boolean isInAppProcess(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return false;
		int pid = Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processes)
		{
			if (info.pid == pid)
				return context.getPackageName().equals(info.processName);
		}
		return false;
	}
}
