package com.obnomex.uilib;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The "rate the app" popup, driven by the app's screens while they are in the foreground. An app registers its
 * manager with set(); with none, get() is null.
 */
public interface P4PPopupRatingManager
{
	class Registry
	{
		static P4PPopupRatingManager mInstance;
	}

	static P4PPopupRatingManager get()
	{
		return Registry.mInstance;
	}

	static void set(P4PPopupRatingManager manager)
	{
		Registry.mInstance = manager;
	}

	void onApplicationPause(AppCompatActivity activity);

	void onApplicationResume(AppCompatActivity activity);
}
