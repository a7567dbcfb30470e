package com.obnomex.p4p.tmgs;

/**
 * What the TMGS part (the archive's search and bookmarks) asks of the app.
 */
public interface TMGSAppCallback
{
	void appSessionStarted();

	void appSessionEnded();
}
