package com.obnomex.pdf.engine;

/**
 * A photo gallery on a page shown full screen. The issues' media (media.json) have no galleries, so none is ever
 * shown; the reader only asks for the shown one to free its cache when it closes.
 */
public class GalleryRect
{
	/** the gallery shown full screen; null, as there is none */
	public static GalleryRect getCurrActiveFullscreenGallery()
	{
		return null;
	}

	public void destroyCache()
	{
	}
}
