package com.obnomex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the e-paper content server: a small JDK HTTP server on 127.0.0.1 that serves a data folder
 * (main.json, issues/&lt;id&gt;.zip, covers/&lt;id&gt;.png). main.json is computed from the data: each document's
 * "pdfSize" and "pdfUpdate" come from its issue zip, a group's "avTemplateUrl" given as a path in the folder
 * (templates/article.html) becomes this server's URL of it. Range requests ("bytes=N-", "bytes=N-M") are answered with 206.
 * It also stands in for the Erasmo sign-in service (erasmo/...): that refuses every request (401), so no login ever
 * succeeds; and it takes the app's subscription status reports (POST aboStatus).
 */
public class ContentServer
{
	private final HttpServer mServer;
	private final File mDataDir;
	private final Map<String, String> mCloud = new ConcurrentHashMap<>();
	private final Map<String, String> mAboStatus = new ConcurrentHashMap<>();

	private ContentServer(File dataDir, HttpServer server)
	{
		mDataDir = dataDir;
		mServer = server;
	}

	public static ContentServer start(File dataDir, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final ContentServer cs = new ContentServer(dataDir, server);
		server.createContext("/", exchange -> {
			try
			{
				cs.handle(exchange);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return cs;
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException, JSONException
	{
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/cloud/"))
		{
			cloud(ex, method, path.substring("/cloud/".length()));
			return;
		}
		if (path.startsWith("/erasmo/"))
		{
			// Erasmo sign-in stand-in: every login, token and entitlement request is refused
			byte[] body = "{\"error\":\"invalid_grant\",\"error_description\":\"login refused\"}".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", contentType("error.json"));
			ex.sendResponseHeaders(401, body.length);
			ex.getResponseBody().write(body);
			return;
		}
		if (path.startsWith("/appid/") && "DELETE".equals(method))
		{
			// an App-ID is unregistered: its cloud data and status reports are dropped
			String appId = path.substring("/appid/".length());
			mCloud.remove(appId);
			mAboStatus.keySet().removeIf(key -> key.startsWith(appId + "/"));
			ex.sendResponseHeaders(204, -1);
			return;
		}
		if (path.equals("/aboStatus") && "POST".equals(method))
		{
			aboStatus(ex);
			return;
		}
		boolean head = "HEAD".equals(method);
		if (!head && !"GET".equals(method))
		{
			ex.sendResponseHeaders(405, -1);
			return;
		}
		File file = new File(mDataDir, path);
		if (path.contains("..") || !file.isFile())
		{
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		if (path.equals("/main.json"))
		{
			long[] modified = { file.lastModified() };
			byte[] body = mainJson(file, modified).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Last-Modified", httpDate(modified[0]));
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head)
			{
				ex.getResponseBody().write(body);
			}
			return;
		}
		ex.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
		long length = file.length();
		long from = 0;
		long to = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int status = 200;
		if (range != null && range.startsWith("bytes="))
		{
			String[] r = range.substring(6).split("-", 2);
			from = Long.parseLong(r[0].trim());
			if (r.length > 1 && !r[1].trim().isEmpty())
			{
				to = Math.min(Long.parseLong(r[1].trim()), length - 1);
			}
			if (from > to)
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = to - from + 1;
		if (head)
		{
			ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, count == 0 ? -1 : count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			in.seek(from);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			while (count > 0)
			{
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0)
				{
					break;
				}
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	/** an App-ID's cloud bookmarks: GET answers the stored JSON (404 if none), PUT stores a JSON object (400 if it is none) */
	private void cloud(HttpExchange ex, String method, String appId) throws IOException
	{
		if ("PUT".equals(method))
		{
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try
			{
				new JSONObject(body);
			}
			catch (JSONException e)
			{
				ex.sendResponseHeaders(400, -1);
				return;
			}
			mCloud.put(appId, body);
			ex.sendResponseHeaders(204, -1);
		}
		else if ("GET".equals(method))
		{
			String json = mCloud.get(appId);
			if (json == null)
			{
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", contentType("cloud.json"));
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		else
		{
			ex.sendResponseHeaders(405, -1);
		}
	}

	/** an App-ID's subscription status report (form: appId, groupIds, abo, valid): kept, 204; 400 without appId or abo */
	private void aboStatus(HttpExchange ex) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		if (form.get("appId") == null || form.get("abo") == null)
		{
			ex.sendResponseHeaders(400, -1);
			return;
		}
		mAboStatus.put(form.get("appId") + "/" + form.get("abo"), form.get("valid") + "/" + form.get("groupIds"));
		ex.sendResponseHeaders(204, -1);
	}

	/** the last status report of an App-ID's abo: "valid/groupIds" ("1/1"), or null */
	public String getAboStatus(String appId, String abo)
	{
		return mAboStatus.get(appId + "/" + abo);
	}

	/**
	 * main.json with each document's pdfSize and pdfUpdate taken from its issue zip (modified[0] grows to the newest zip),
	 * and a group's avTemplateUrl that is a path in the data folder made this server's URL.
	 */
	private String mainJson(File file, long[] modified) throws IOException, JSONException
	{
		JSONObject main = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		JSONArray groups = main.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++)
		{
			JSONObject group = groups.getJSONObject(i);
			String template = group.isNull("avTemplateUrl") ? null : group.optString("avTemplateUrl", null);
			if (template != null && !template.contains("://"))
				group.put("avTemplateUrl", getBaseUrl() + template);
		}
		JSONArray docs = main.optJSONArray("documents");
		for (int i = 0; docs != null && i < docs.length(); i++)
		{
			JSONObject doc = docs.getJSONObject(i);
			File zip = new File(mDataDir, "issues/" + doc.get("id") + ".zip");
			if (zip.isFile())
			{
				doc.put("pdfSize", zip.length());
				doc.put("pdfUpdate", zip.lastModified());
				modified[0] = Math.max(modified[0], zip.lastModified());
			}
			else
			{
				doc.put("pdfSize", 0L);
			}
		}
		return main.toString();
	}

	private static String contentType(String name)
	{
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext)
		{
			case "json":
				return "application/json; charset=utf-8";
			case "pdf":
				return "application/pdf";
			case "zip":
				return "application/zip";
			case "png":
				return "image/png";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "html":
			case "htm":
				return "text/html; charset=utf-8";
			default:
				return "application/octet-stream";
		}
	}

	private static String httpDate(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	public static void main(String[] args) throws Exception
	{
		File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		ContentServer server = start(dataDir, port);
		System.out.println("Content server stand-in: " + server.getBaseUrl() + " serving " + dataDir.getAbsolutePath());
		Thread.currentThread().join();
	}
}
