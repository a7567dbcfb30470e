package com.obnomex.p4p.autodownload.downloader

/** Downloads one issue onto the device */
interface IssueDownloader {

    enum class Result {
        SUCCESS,
        FAILED
    }

    suspend fun execute(): Result
}
