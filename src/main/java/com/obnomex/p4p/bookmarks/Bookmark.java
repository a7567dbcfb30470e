package com.obnomex.p4p.bookmarks;

import java.io.File;

/**
 * A bookmark: its file in the bookmarks folder, which holds its picture (PNG).
 */
public class Bookmark
{
	protected final File mFile;

	public Bookmark(File file)
	{
		mFile = file;
	}

	public File getBookmarkFile()
	{
		return mFile;
	}
}
