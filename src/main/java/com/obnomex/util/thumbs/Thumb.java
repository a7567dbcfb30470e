package com.obnomex.util.thumbs;

import android.graphics.Bitmap;

/**
 * A thumbnail handed out by {@link ThumbsManager}; its bitmap is null until loaded.
 */
public class Thumb
{
	volatile Bitmap mBitmap;

	Thumb()
	{
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}
}
