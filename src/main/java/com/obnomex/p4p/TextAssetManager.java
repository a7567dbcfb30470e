package com.obnomex.p4p;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's text assets (e.g. "privacy", "termsOfUse"): the HTML file "&lt;name&gt;.html" in the assets.
 */
public class TextAssetManager
{
	private final Context mContext;

	public TextAssetManager(Context context)
	{
		mContext = context;
	}

	/** the text, or null if there is no such asset */
	public String getText(String name)
	{
		try (InputStream in = mContext.getAssets().open(name + ".html"))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) >= 0)
				out.write(buffer, 0, read);
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
