package com.obnomex.util.thumbs;

/**
 * Told on the UI thread when a thumb requested from {@link ThumbsManager} has loaded or failed.
 */
public interface ThumbListener
{
	/**
	 * @param errorCode the HTTP status code, or {@link ThumbsManager#ERROR_DOWNLOAD} / {@link ThumbsManager#ERROR_DECODE}
	 */
	void thumbError(Thumb thumb, int errorCode);

	/**
	 * @return true if the listener used the thumb
	 */
	boolean thumbAvailable(Thumb thumb);
}
