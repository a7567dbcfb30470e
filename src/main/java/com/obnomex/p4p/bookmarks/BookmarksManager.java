package com.obnomex.p4p.bookmarks;

import android.content.Context;

import com.obnomex.p4p.App;

import java.io.File;

/**
 * The readers' bookmarks, kept as files in the app's "bookmarks" folder whose names start with the prefix.
 */
public class BookmarksManager
{
	private static final BookmarksManager mInstance = new BookmarksManager();

	public static BookmarksManager get()
	{
		return mInstance;
	}

	/** makes the bookmarks folder */
	public static void init(Context context)
	{
		mInstance.getDir().mkdirs();
	}

	public static String genFileNamePreffixForDoc(int groupId, int docId, long releaseMillis)
	{
		return "g" + groupId + "_d" + docId + "_" + releaseMillis + "_";
	}

	protected File getDir()
	{
		return new File(App.get().getFilesDir(), "bookmarks");
	}

	/** the bookmarks of the issue with that prefix */
	public DocBookmarks loadDocData(String prefix)
	{
		return new DocBookmarks(getDir(), prefix);
	}

	public void removeBookmarksForDoc(int docId)
	{
		File[] files = getDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].getName().contains("_d" + docId + "_"))
				files[i].delete();
		}
	}
}
