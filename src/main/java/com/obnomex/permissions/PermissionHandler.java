package com.obnomex.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions: runs an action once the user has granted the permissions it needs, asking for them first if
 * necessary. The activity forwards the answers (onRequestPermissionsResult) to processOnRequestPermissionsResult.
 */
public class PermissionHandler
{
	/** writing pictures to the shared storage (needed up to Android 12) */
	public static final String STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	protected static final int REQUEST_CODE = 0x7e11;

	private static final PermissionHandler mInstance = new PermissionHandler();

	/** the request waiting for the user's answer */
	protected Request mPending;

	public static PermissionHandler get()
	{
		return mInstance;
	}

	/** an action that needs the permissions */
	public class Request
	{
		protected final String[] mPermissions;
		protected Runnable mOnGranted;

		protected Request(String[] permissions)
		{
			mPermissions = permissions;
		}

		public Request onGranted(Runnable action)
		{
			mOnGranted = action;
			return this;
		}

		/** runs the action at once if the permissions are granted, else asks the user for them */
		public void execute(Activity activity)
		{
			for (String p : mPermissions)
			{
				if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
				{
					mPending = this;
					ActivityCompat.requestPermissions(activity, mPermissions, REQUEST_CODE);
					return;
				}
			}
			granted();
		}

		protected void granted()
		{
			if (mOnGranted != null)
				mOnGranted.run();
		}
	}

	public Request execWithPermissions(String... permissions)
	{
		return new Request(permissions);
	}

	/** @return true if the answer was to a request of the handler's; its action runs if all was granted */
	public boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode != REQUEST_CODE || mPending == null)
			return false;

		Request request = mPending;
		mPending = null;
		if (grantResults.length == 0)
			return true;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
				return true;
		}
		request.granted();
		return true;
	}
}
