package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The bookmarks of one issue, kept as files in the bookmarks folder whose names start with the prefix
 * (BookmarksManager.genFileNamePreffixForDoc): "&lt;prefix&gt;p&lt;logicalIdx&gt;.png" for a page,
 * "&lt;prefix&gt;c&lt;logicalIdx&gt;_&lt;millis&gt;.png" for a cut-out of a page. Each file holds the picture.
 */
public class DocBookmarks
{
	public static final String TAG = "DocBookmarks";

	protected final File mDir;
	protected final String mPrefix;

	public DocBookmarks(File dir, String prefix)
	{
		mDir = dir;
		mPrefix = prefix;
	}

	protected File getPageFile(int logicalIdx)
	{
		return new File(mDir, mPrefix + "p" + logicalIdx + ".png");
	}

	public boolean hasBookmark(int logicalIdx)
	{
		return getPageFile(logicalIdx).exists();
	}

	public void removeBookmark(int logicalIdx)
	{
		getPageFile(logicalIdx).delete();
	}

	/** bookmarks the page; image: its picture, or null when the caller draws it into the bookmark's file */
	public Bookmark putBookmark(Bitmap image, int logicalIdx)
	{
		return save(getPageFile(logicalIdx), image);
	}

	public Bookmark putScreenCutBookmark(Bitmap image, int logicalIdx)
	{
		return save(new File(mDir, mPrefix + "c" + logicalIdx + "_" + System.currentTimeMillis() + ".png"), image);
	}

	/** the bookmark's file, with the image or (null) empty; null if it can't be written */
	protected Bookmark save(File file, Bitmap image)
	{
		try
		{
			if (image == null)
				file.createNewFile();
			else
			{
				try (FileOutputStream out = new FileOutputStream(file))
				{
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			return new Bookmark(file);
		}
		catch (IOException e)
		{
			Log.w(TAG, "bookmark not saved: " + file, e);
			return null;
		}
	}
}
