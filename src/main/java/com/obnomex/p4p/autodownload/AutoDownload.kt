package com.obnomex.p4p.autodownload

import android.util.Log

/** WorkManager input key of the ids of the issues to download */
const val kIssueIdsArray = "issueIds"

/** debug log of the auto-download (the message names its class) */
fun logDebug(message: String) {
    Log.d("AutoDownload", message)
}
