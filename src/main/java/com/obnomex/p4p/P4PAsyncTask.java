package com.obnomex.p4p;

import android.os.AsyncTask;

import java.lang.reflect.Array;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask on the framework's executors.
 */
public abstract class P4PAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private static final Executor ZIP_DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();
	private static final Executor P4P_EXECUTOR = Executors.newSingleThreadExecutor();

	/** runs the task on the framework's executor with one parameter (null: none; raw callers get no typed array) */
	@SuppressWarnings("unchecked")
	public final AsyncTask<Params, Progress, Result> executeOnP4PExecutor(Params param)
	{
		Params[] params = param == null ? null : (Params[]) Array.newInstance(param.getClass(), 1);
		if (params != null)
			params[0] = param;
		return executeOnExecutor(P4P_EXECUTOR, params);
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeOnZipDownloadExecutor(Params... params)
	{
		return executeOnExecutor(ZIP_DOWNLOAD_EXECUTOR, params);
	}
}
