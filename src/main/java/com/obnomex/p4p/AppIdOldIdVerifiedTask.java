package com.obnomex.p4p;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * After the user's old App-ID was verified: unregisters this install's App-ID at the server ("DELETE &lt;server&gt;appid/&lt;id&gt;")
 * while the state is "unregister pending" (status 3), then tells the app.
 */
public class AppIdOldIdVerifiedTask extends P4PAsyncTask<Void, Void, Boolean>
{
	public static final int STATUS_UNREGISTER_PENDING = 3;
	private final AppState mState;

	public AppIdOldIdVerifiedTask(AppState state)
	{
		mState = state;
	}

	@Override
	protected void onPreExecute()
	{
		if (mState != null)
			mState.setStatusCode(STATUS_UNREGISTER_PENDING);
		if (App.get().getCurrActivity() != null)
			App.get().getCurrActivity().showBlockingProgressDialog();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		Request request = new Request.Builder().url(Settings.get().getServerUrl() + "appid/" + Settings.get().getAppId()).delete().build();
		try (Response response = new OkHttpClient().newCall(request).execute())
		{
			return response.isSuccessful();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok)
	{
		App.get().appIdUnregisterCompleted(ok);
	}
}
