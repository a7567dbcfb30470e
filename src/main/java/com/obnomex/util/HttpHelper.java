package com.obnomex.util;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Blocking HTTP calls to any server with the caller's client (through the app's P4PHttp).
 */
public class HttpHelper
{
	/** a DELETE with the given headers and an optional JSON body */
	public static P4PHttp.Response RequestDelete(OkHttpClient client, String url, JSONObject body, Map<String, String> headers)
	{
		P4PHttp.RequestBuilder builder = App.get().p4pHttp().DELETE(url, client);
		if (body != null)
			builder.postDataJSON(body);
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
				builder.addHeader(header.getKey(), header.getValue());
		}
		return builder.execSync();
	}
}
