package com.obnomex.paylib;

import android.content.Intent;

/**
 * Stand-in for the app store's billing library (there is no store here): a purchase flow's result is taken, and
 * every purchase is answered unpaid.
 */
public class PayLib
{
	/** request code of the store's purchase screen */
	public static final int PURCHASE_REQUEST_CODE = 0x5041;
	private static final PayLib mInstance = new PayLib();

	public static PayLib get()
	{
		return mInstance;
	}

	/** @return true if the result was the purchase screen's */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		return requestCode == PURCHASE_REQUEST_CODE;
	}
}
