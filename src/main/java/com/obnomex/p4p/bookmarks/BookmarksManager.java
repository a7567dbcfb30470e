package com.obnomex.p4p.bookmarks;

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

	public static String genFileNamePreffixForDoc(int groupId, int docId, long releaseMillis)
	{
		return "g" + groupId + "_d" + docId + "_" + releaseMillis + "_";
	}

	protected File getDir()
	{
		return new File(App.get().getFilesDir(), "bookmarks");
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
