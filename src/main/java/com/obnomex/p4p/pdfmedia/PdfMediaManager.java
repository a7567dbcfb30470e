package com.obnomex.p4p.pdfmedia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The rich media of the issues: "media.json" in an issue's folder (see PdfMedia).
 */
public class PdfMediaManager
{
	public static final String TAG = "PdfMediaManager";

	/** the folder of the issue folders */
	protected static File mZipsRoot;

	public static void init(File zipsRoot)
	{
		mZipsRoot = zipsRoot;
	}

	/** the media of the issue in that folder, null if it has none or they can't be read */
	public static PdfMedia getMedia(File issueDir)
	{
		File file = new File(issueDir, "media.json");
		if (!file.isFile())
			return null;
		try
		{
			return new PdfMedia(issueDir, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		}
		catch (IOException | JSONException e)
		{
			Log.w(TAG, "media not readable: " + file, e);
			return null;
		}
	}
}
