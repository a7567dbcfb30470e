/*
 * Downloads an issue in two phases and reports one combined 0–100 progress. The superclass
 * downloads the zip, and its progress is divided by 10 so that it fills 0–10. If the zip contains
 * PagesMap.json, PdfPPDService fetches the page PDFs. The folder is polled every
 * PROGRESS_INTERVAL_MILLIS, and the pages found fill the range 10–100.
 */
package com.obnomex.p4p.autodownload.downloader

import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.pdf.PdfPPDService
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Downloads a page-by-page issue: its zip with the pages map (the first tenth of the progress), then each page
 * through PdfPPDService, as the reader does.
 */
class PageByPageIssueDownloader(
    issueId: Int,
    private val callback: suspend (PdfDocument, Int) -> Unit
) : DefaultIssueDownloader(issueId, { issue, progress -> callback(issue, progress / 10) }) {

    override suspend fun execute(): IssueDownloader.Result {
        if (super.execute() == IssueDownloader.Result.FAILED) {
            return IssueDownloader.Result.FAILED
        }
        // Safe to unwrap: super.execute returns FAILED when the document is null.
        val document = document!!
        val dir = App.get().getZipDirForDoc(document).dir
        val pagesMap = File(dir, "PagesMap.json")
        if (!pagesMap.exists()) {
            // the zip holds the whole issue
            return IssueDownloader.Result.SUCCESS
        }
        val pageCount = JSONObject(pagesMap.readText()).getInt("pageCount")
        PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(), dir, document.pdfAkamaiZipPPDUrlTemplate,
            document.pdfZipPPDUrlTemplate, App.get().downloadPolicy.isSecureDownload(), true)
        while (PdfPPDService.isDownloading(dir)) {
            // Integer arithmetic, with the multiplication first: 40 of 120 pages gives 10 + 3600 /
            // 120 = 40.
            callback(document, 10 + 90 * countPages(dir, pageCount) / pageCount)
            delay(PROGRESS_INTERVAL_MILLIS)
        }
        // Success is judged by the files present after the service stops, not by any result from
        // the service.
        if (countPages(dir, pageCount) < pageCount) {
            return IssueDownloader.Result.FAILED
        }
        callback(document, 100)
        return IssueDownloader.Result.SUCCESS
    }

    private fun countPages(dir: File, pageCount: Int): Int {
        // Counts only files named 1.pdf to N.pdf; other files in the folder are ignored.
        return (1..pageCount).count { File(dir, "$it.pdf").exists() }
    }
}
