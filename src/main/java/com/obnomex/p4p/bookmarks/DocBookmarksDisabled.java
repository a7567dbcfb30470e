package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

/**
 * The bookmarks of an issue that has none and takes none.
 */
public class DocBookmarksDisabled extends DocBookmarks
{
	public DocBookmarksDisabled()
	{
		super(null, null);
	}

	@Override
	public boolean hasBookmark(int logicalIdx)
	{
		return false;
	}

	@Override
	public void removeBookmark(int logicalIdx)
	{
	}

	@Override
	public Bookmark putBookmark(Bitmap image, int logicalIdx)
	{
		return null;
	}

	@Override
	public Bookmark putScreenCutBookmark(Bitmap image, int logicalIdx)
	{
		return null;
	}
}
