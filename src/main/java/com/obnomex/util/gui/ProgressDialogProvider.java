package com.obnomex.util.gui;

/**
 * A screen that can show and hide a blocking progress dialog.
 */
public interface ProgressDialogProvider
{
	/**
	 * Shows the dialog; it stays until hideBlockingProgressDialog is called.
	 */
	void showBlockingProgressDialog();

	void hideBlockingProgressDialog();
}
