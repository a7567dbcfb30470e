/*
 * Downloads a group's article-view template on its own thread and writes it into the template
 * folder of the group's parent, or the group itself, named after the URL's last path segment; a
 * null URL or a non-200 answer returns before anything is written.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the article-view HTML template of a group (PdfGroup.getAvTemplateUrl) into
 * PdfReader.getArticleViewHtmlTemplateDir.
 */
public class AvHtmlTemplateUpdateTask extends Thread
{
	private static final OkHttpClient mClient = new OkHttpClient();
	protected final PdfGroup mGroup;

	public AvHtmlTemplateUpdateTask(PdfGroup group)
	{
		mGroup = group;
	}

	@Override
	public void run()
	{
		String url = mGroup.getAvTemplateUrl();
		if (url == null)
			return;
		File dir = PdfReader.getArticleViewHtmlTemplateDir(mGroup.getParentGroupIdOrSelfId());
		// For a URL ending "/x/tpl.html" the file is "tpl.html".
		File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
		try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute())
		{
			if (response.code() != 200)
				return;
			dir.mkdirs();
			// The whole body is read before the file is opened, so a failed read leaves the old
			// file untouched.
			byte[] body = response.body().bytes();
			try (OutputStream out = new FileOutputStream(file))
			{
				out.write(body);
			}
		}
		catch (IOException e)
		{
			// the old template stays
		}
	}
}
