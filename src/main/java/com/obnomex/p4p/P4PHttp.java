package com.obnomex.p4p;

import com.obnomex.events.EV;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * HTTP access to the content server (okhttp inside).
 */
public class P4PHttp
{
	public interface ResponseProcessor
	{
		Response processResponse(Response response);
	}

	public static class Response
	{
		protected okhttp3.Response mOkHttpResponse;
		protected Throwable mError;

		public okhttp3.Response getOkHttpResponse()
		{
			return mOkHttpResponse;
		}

		public void setProcessingError(Throwable error)
		{
			mError = error;
		}

		public Throwable getError()
		{
			return mError;
		}

		/** the server answered and the answer was processed */
		public boolean success()
		{
			return mOkHttpResponse != null && mOkHttpResponse.isSuccessful() && mError == null;
		}
	}

	public class RequestBuilder
	{
		protected final String mUrl;
		protected ResponseProcessor mProcessor;

		RequestBuilder(String url)
		{
			mUrl = url;
		}

		public RequestBuilder processResponseWith(ResponseProcessor processor)
		{
			mProcessor = processor;
			return this;
		}

		public Request build()
		{
			return new Request(mUrl, mProcessor);
		}
	}

	public class Request
	{
		protected final String mUrl;
		protected final ResponseProcessor mProcessor;
		protected volatile Response mLastResponse;

		Request(String url, ResponseProcessor processor)
		{
			mUrl = url;
			mProcessor = processor;
		}

		public Response execSync()
		{
			Response response = new Response();
			try
			{
				response.mOkHttpResponse = mClient.newCall(new okhttp3.Request.Builder().url(mUrl).build()).execute();
				if (response.mOkHttpResponse.isSuccessful() && mProcessor != null)
					response = mProcessor.processResponse(response);
				else
					response.mOkHttpResponse.close();
			}
			catch (IOException e)
			{
				response.setProcessingError(e);
			}
			mLastResponse = response;
			return response;
		}

		/** runs in the background, then posts "P4PHttp_asyncReqDone" with this request */
		public void execAsync()
		{
			mExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					execSync();
					EV.post("P4PHttp_asyncReqDone", Request.this);
				}
			});
		}

		public Response getLastResponse()
		{
			return mLastResponse;
		}
	}

	protected final OkHttpClient mClient = new OkHttpClient();
	protected final ExecutorService mExecutor = Executors.newCachedThreadPool();

	/** a GET of a path on the content server */
	public RequestBuilder p4pGET(String urlPath)
	{
		return new RequestBuilder(Settings.get().getServerUrl() + urlPath);
	}
}
