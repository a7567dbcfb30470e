package com.obnomex.permissions;

/**
 * Runtime permissions: gets the user's answers to the app's permission requests.
 */
public class PermissionHandler
{
	private static final PermissionHandler mInstance = new PermissionHandler();

	public static PermissionHandler get()
	{
		return mInstance;
	}

	/** @return true if the answer was to a request of the handler's (none is made yet) */
	public boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		return false;
	}
}
