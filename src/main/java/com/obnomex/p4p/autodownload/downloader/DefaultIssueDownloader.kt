package com.obnomex.p4p.autodownload.downloader

import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocument
import kotlinx.coroutines.delay

/**
 * Downloads an issue's zip into its folder (again, if the server has a newer version of an issue on the device),
 * reporting the progress in percent to the callback.
 */
open class DefaultIssueDownloader(
    issueId: Int,
    private val callback: suspend (PdfDocument, Int) -> Unit
) : IssueDownloader {

    protected val document: PdfDocument? = App.get().state?.pdfPlaces?.findDocumentById(issueId)

    override suspend fun execute(): IssueDownloader.Result {
        val document = document ?: return IssueDownloader.Result.FAILED
        val zipDir = App.get().getZipDirForDoc(document)
        if (zipDir.status == 3) {
            App.get().archive().removeDocument(document)
            zipDir.delete()
        }
        val download = zipDir.download(true)
        while (download.isRunning) {
            callback(document, (100L * download.progress / download.progressMax.coerceAtLeast(1)).toInt())
            delay(PROGRESS_INTERVAL_MILLIS)
        }
        if (zipDir.status != 3) {
            return IssueDownloader.Result.FAILED
        }
        callback(document, 100)
        return IssueDownloader.Result.SUCCESS
    }

    companion object {
        const val PROGRESS_INTERVAL_MILLIS = 200L
    }
}
