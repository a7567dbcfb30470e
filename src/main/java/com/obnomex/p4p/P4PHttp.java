/*
 * Builds and runs HTTP requests with OkHttp, and returns every outcome as a Response object
 * instead of throwing. The entry methods create a RequestBuilder that collects headers, a body and
 * an optional ResponseProcessor. Request.execSync makes the call, stores any error in the
 * Response, and keeps the Response as the last one. execAsync runs the same call on the shared
 * thread pool and then posts an event naming the Request. The client and the executor belong to
 * this instance and are shared by all its requests.
 */
package com.obnomex.p4p;

import com.obnomex.events.EV;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * HTTP access to the content server (okhttp inside).
 */
public class P4PHttp
{
	/**
	 * Called only for a 2xx answer whose body is still unread; the Response it returns is the one
	 * the caller and getLastResponse receive.
	 */
	public interface ResponseProcessor
	{
		Response processResponse(Response response);
	}

	public static class Response
	{
		protected okhttp3.Response mOkHttpResponse;
		protected Throwable mError;
		protected String mContentStr;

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

		/** the server answered (any status; with a processor only 2xx, which it processed) */
		public boolean success()
		{
			return mOkHttpResponse != null && mError == null;
		}

		/** the server answered with 2xx */
		public boolean httpOK()
		{
			return success() && mOkHttpResponse.isSuccessful();
		}

		/** the HTTP status, 0 if the server did not answer */
		public int code()
		{
			return mOkHttpResponse != null ? mOkHttpResponse.code() : 0;
		}

		/** the body as text (requests without a processor) */
		public String getContentStr()
		{
			return mContentStr;
		}
	}

	public class RequestBuilder
	{
		protected final String mUrl;
		protected ResponseProcessor mProcessor;
		protected String mMethod = "GET";
		/**
		 * RequestBuilder is an inner class, so this default reads the owning instance's shared
		 * client; the three-argument constructor replaces it only when a client is passed.
		 */
		protected OkHttpClient mHttpClient = mClient;
		protected final Headers.Builder mHeaders = new Headers.Builder();
		protected RequestBody mBody;

		RequestBuilder(String url)
		{
			mUrl = url;
		}

		RequestBuilder(String method, String url, OkHttpClient client)
		{
			mUrl = url;
			mMethod = method;
			if (client != null)
				mHttpClient = client;
		}

		public RequestBuilder addHeader(String name, String value)
		{
			mHeaders.add(name, value);
			return this;
		}

		public RequestBuilder postDataJSON(JSONObject json)
		{
			// Sets the body without changing mMethod; if postDataJSON and postParams are both
			// called, the later call's body is used.
			mBody = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
			return this;
		}

		/** a form body (application/x-www-form-urlencoded) */
		public RequestBuilder postParams(Map<String, String> params)
		{
			FormBody.Builder form = new FormBody.Builder();
			for (Map.Entry<String, String> param : params.entrySet())
				form.add(param.getKey(), param.getValue());
			mBody = form.build();
			return this;
		}

		public RequestBuilder processResponseWith(ResponseProcessor processor)
		{
			mProcessor = processor;
			return this;
		}

		public Request build()
		{
			return new Request(this);
		}

		public Response execSync()
		{
			return build().execSync();
		}
	}

	public class Request
	{
		protected final String mUrl;
		protected final ResponseProcessor mProcessor;
		protected final RequestBuilder mBuilder;
		protected volatile Response mLastResponse;

		/**
		 * The builder is kept rather than copied, so headers and body are read at each execSync;
		 * the URL and processor are fixed here.
		 */
		Request(RequestBuilder builder)
		{
			mUrl = builder.mUrl;
			mProcessor = builder.mProcessor;
			mBuilder = builder;
		}

		public Response execSync()
		{
			Response response = new Response();
			try
			{
				// A POST without a body gets an empty one with no media type, since OkHttp rejects
				// POST with a null body; GET and DELETE without a body pass null.
				RequestBody body = mBuilder.mBody != null || !"POST".equals(mBuilder.mMethod) ? mBuilder.mBody
						: RequestBody.create(new byte[0], null);
				response.mOkHttpResponse = mBuilder.mHttpClient.newCall(new okhttp3.Request.Builder().url(mUrl)
						.headers(mBuilder.mHeaders.build()).method(mBuilder.mMethod, body).build()).execute();
				// Without a processor the body is read as text whatever the status, so a 404 gives
				// success() true but httpOK() false.
				if (mProcessor == null)
					response.mContentStr = response.mOkHttpResponse.body().string();
				else if (response.mOkHttpResponse.isSuccessful())
					response = mProcessor.processResponse(response);
				else
				{
					// With a processor, a non-2xx answer is closed unread and marked as an error:
					// a 404 gives success() false and code() 404.
					response.mOkHttpResponse.close();
					response.setProcessingError(new IOException("HTTP " + response.mOkHttpResponse.code()));
				}
			}
			catch (IOException | IllegalArgumentException e)
			{
				response.setProcessingError(e);
			}
			// volatile so that a thread handling the async event sees the response stored by the
			// worker thread.
			mLastResponse = response;
			return response;
		}

		/** runs in the background, then posts "P4PHttp_asyncReqDone" with this request */
		public void execAsync()
		{
			// The event is posted even when the request failed; listeners read getLastResponse to
			// tell.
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

	/** a request to any server, with the caller's client (null: the default one) */
	public RequestBuilder GET(String url, OkHttpClient client)
	{
		return new RequestBuilder("GET", url, client);
	}

	public RequestBuilder POST(String url, OkHttpClient client)
	{
		return new RequestBuilder("POST", url, client);
	}

	public RequestBuilder DELETE(String url, OkHttpClient client)
	{
		return new RequestBuilder("DELETE", url, client);
	}
}
