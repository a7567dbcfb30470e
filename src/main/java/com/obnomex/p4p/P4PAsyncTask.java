package com.obnomex.p4p;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask on the framework's executors.
 */
public abstract class P4PAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private static final Executor ZIP_DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeOnZipDownloadExecutor(Params... params)
	{
		return executeOnExecutor(ZIP_DOWNLOAD_EXECUTOR, params);
	}
}
