package com.obnomex.util.download.zip;

/**
 * The manager before the storage is ready: its folders are empty and cannot be downloaded.
 */
public class InactiveZipDlManager extends ZipDlManager
{
	InactiveZipDlManager()
	{
		super(null);
	}
}
