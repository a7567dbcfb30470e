package com.obnomex.util.download.zip;

/**
 * Hears of a zip download; called from the download's thread.
 */
public interface ZipDownloadListener
{
	void onZipDownloadProgressUpdate(ZipDownload download, int progress, int max);

	void onZipDownloadError(ZipDownload download, int code);
}
