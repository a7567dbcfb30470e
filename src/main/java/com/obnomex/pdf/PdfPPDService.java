package com.obnomex.pdf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Downloads the single pages of page-by-page issues.
 */
public class PdfPPDService
{
	protected static final List<Future<?>> mTasks = new ArrayList<>();

	/** stops every page download, e.g. before the storage changes */
	public static void requestCancelAllTasks(Context context)
	{
		synchronized (mTasks)
		{
			for (Future<?> task : mTasks)
				task.cancel(true);
			mTasks.clear();
		}
	}
}
