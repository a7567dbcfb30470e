package de.weekli.weekliwebwidgets.services;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Weekli web-widget SDK: a page of an offline document, its image stored in the document's folder.
 */
public class WISPage
{
	private final String mImageLocal;

	WISPage(String imageLocal)
	{
		mImageLocal = imageLocal;
	}

	/** @return the local path of the page image */
	public String getImageLocal()
	{
		return mImageLocal;
	}

	/** the pages of a document's JSON "pages" (server paths), as stored in its folder dir */
	static List<WISPage> list(JSONArray pages, File dir) throws JSONException
	{
		List<WISPage> list = new ArrayList<>();
		for (int i = 0; i < pages.length(); i++)
			list.add(new WISPage(new File(dir, new File(pages.getString(i)).getName()).getPath()));
		return list;
	}
}
