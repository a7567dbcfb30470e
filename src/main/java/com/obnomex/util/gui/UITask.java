package com.obnomex.util.gui;

import android.app.Activity;

/**
 * A task posted to the UI thread; it is skipped when the activity it was posted for is finishing or destroyed.
 */
public abstract class UITask implements Runnable
{
	private Activity mActivity;

	public UITask()
	{
	}

	protected abstract void doTask();

	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void run()
	{
		if (mActivity != null && (mActivity.isFinishing() || mActivity.isDestroyed()))
			return;
		doTask();
	}
}
