/*
 * Downloads a set of issues in the background under WorkManager while showing a foreground
 * progress notification. start picks a network constraint from the download policy and enqueues a
 * unique one-time request that carries the issue ids. doWork turns those ids into documents and
 * keeps the ones the user may access that are missing or outdated. It then runs one downloader per
 * issue, in sequence. Downloaders report percentages through updateIssueProgress, which adds them
 * into issuesProgress and refreshes the notification no more often than lastProgressUpdateMillis
 * allows; a summary notification under a second id ends the run.
 */
package com.obnomex.p4p.autodownload

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.obnomex.p4p.App
import com.obnomex.p4p.autodownload.downloader.DefaultIssueDownloader
import com.obnomex.p4p.autodownload.downloader.IssueDownloader
import com.obnomex.p4p.autodownload.downloader.PageByPageIssueDownloader
import com.obnomex.p4p.autodownload.policy.DownloadPolicy
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.util.notificationManager
import com.obnomex.util.needsUpdate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@SuppressLint("RestrictedApi")
internal class AutoDownloadWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {

    /**
     * Lazy, so the policy is read from App on first use rather than while the worker is being
     * constructed.
     */
    private val downloadPolicy: DownloadPolicy by lazy {
        App.get().downloadPolicy
    }

    /**
     * True on the first call (timestamp still negative), once at least
     * MAX_PROGRESS_UPDATE_INTERVAL ms have passed, or at full progress, so the final 100% is never
     * dropped. Example: last update at 5000, now 5900 gives a 900 ms gap, so the call is skipped
     * unless progress is at its maximum.
     */
    private fun shouldUpdateProgress(isMaxProgress: Boolean): Boolean {
        val timestampMillis = App.get().timestampMillis
        return lastProgressUpdateMillis < 0
                || timestampMillis - lastProgressUpdateMillis >= MAX_PROGRESS_UPDATE_INTERVAL
                || isMaxProgress
    }

    private fun isDownloaded(document: PdfDocument): Boolean {
        val app = App.get() ?: return false
        // zip dir status 3 marks a completely downloaded issue
        return app.getZipDirForDoc(document)?.status == 3
    }

    // map issue id to progress value [0% ... 100%]
    private val issuesProgress = ConcurrentHashMap<Int, Int>()

    /**
     * -1 means no throttled update has been recorded yet; updateProgress sets it only once
     * progress is above zero.
     */
    private var lastProgressUpdateMillis: Long = -1

    /**
     * @param issue which belongs to worker job
     * @param progress - progress of download in percents for given issue (from 0 to 100)
     */
    internal suspend fun updateIssueProgress(issue: PdfDocument, progress: Int) {
        // The value is stored before the totals are taken, so this issue's new percentage is
        // included in the refresh. The builder is created from this issue, so the notification can
        // describe the current download.
        issuesProgress[issue.id] = progress
        updateProgress(
            notificationBuilder = downloadPolicy.createAutoDownloadProgressNotification(issue)
        )
    }

    private suspend fun updateNotification(
        notificationBuilder: NotificationCompat.Builder,
        notificationIdInc: Int,
        setForeground: Boolean
    ) {
        val notification = notificationBuilder.build()
        // Offset 0 reuses the progress id. Any other offset first cancels the base notification,
        // so the summary replaces the progress bar instead of appearing beside it.
        val notificationId = NOTIFICATION_ID + notificationIdInc
        if (notificationId != NOTIFICATION_ID) {
            notificationManager.cancel(NOTIFICATION_ID)
        }
        notificationManager.notify(
            notificationId,
            notification
        )
        // Only progress notifications promote the worker to the foreground. On API 34 and above a
        // data-sync service type is passed. Any throwable is printed and swallowed, so a rejected
        // foreground request does not abort the downloads.
        if (setForeground) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    setForeground(
                        ForegroundInfo(
                            notificationId,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        )
                    )
                } else {
                    setForeground(
                        ForegroundInfo(
                            notificationId,
                            notification
                        )
                    )
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun updateProgress(notificationBuilder: NotificationCompat.Builder) {
        // The maximum is 100 per tracked issue. Example: three issues at 100, 40 and 0 give
        // progressMax 300 and progress 140. An empty map gives 0 == 0 and is treated as complete.
        val progressMax = 100 * issuesProgress.size
        val progress = issuesProgress.values.sum()
        log("updateProgress(progress:$progress, progressMax:$progressMax)")
        if (shouldUpdateProgress(progress == progressMax)) {
            notificationBuilder.setProgress(
                progressMax,
                progress,
                false
            )
            updateNotification(
                notificationBuilder = notificationBuilder,
                notificationIdInc = 0,
                setForeground = true
            )

            // Updates at 0% do not start the throttle window, so the first real progress is shown
            // at once.
            if (progress > 0) {
                lastProgressUpdateMillis = App.get().timestampMillis
            }
        }
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            log("doWork")

            // The run fails without any notification if the app state, the id array or pdfPlaces
            // is missing; appState itself is only logged.
            val appState = App.get().state ?: return@withContext Result.failure()
            log("doWork (appState:$appState)")

            val issueIdsArray = inputData.getIntArray(kIssueIdsArray) ?: return@withContext Result.failure()
            log("doWork (issueIdsArray:${issueIdsArray.contentToString()})")

            val pdfPlaces = App.get().state?.pdfPlaces ?: return@withContext Result.failure()
            log("doWork (pdfPlaces:$pdfPlaces)")

            // Ids with no matching document are dropped, and so are documents the subscription
            // gives no access to.
            val issues = issueIdsArray.toList()
                // map issueId to actual pdfDocument
                .mapNotNull(pdfPlaces::findDocumentById)
                .filter { App.get().abo().hasDocAccess(it) }
                // download issues which aren't downloaded locally or newer version of them is available
                .filter {
                    !isDownloaded(it) || needsUpdate(it)
                }
                // sort issues descending
                .sortedWith(DocumentDescendingComparator())

            log("doWork (issues:${issues.size})")
            // With nothing to fetch, the worker succeeds without ever posting a notification.
            if (issues.isEmpty()) {
                return@withContext Result.success()
            } else {
                val notificationBuilder = downloadPolicy.createAutoDownloadInitNotification()

                // The worker enters the foreground with the init notification before any download
                // starts.
                updateNotification(
                    notificationBuilder = notificationBuilder,
                    notificationIdInc = 0,
                    setForeground = true
                )

                // Keeps the init notification visible for 800 ms before progress replaces it.
                delay(800)

                for (issue in issues) {
                    // Every issue is registered at 0 before the first download, so progressMax
                    // counts the whole queue from the first update on.
                    issuesProgress[issue.id] = 0
                }


                // Issues are downloaded one at a time in sorted order. flagPageByPage chooses the
                // downloader, and both report through updateIssueProgress.
                for (issue in issues) {
                    log("doWork | download ${issue.id}")

                    if (issue.flagPageByPage) {
                        val pageByPageIssueDownloader = PageByPageIssueDownloader(
                            issueId = issue.id,
                            callback = this@AutoDownloadWorker::updateIssueProgress
                        )

                        val result = pageByPageIssueDownloader.execute()
                        // A failed issue is forced to 100% so the total can still reach its
                        // maximum. Success or failure is decided later by isDownloaded, not by
                        // this result.
                        if (result == IssueDownloader.Result.FAILED) {
                            updateIssueProgress(issue, 100)
                        }
                        log("doWork | download ${issue.id} | result: $result")
                    } else {
                        val defaultIssueDownloader = DefaultIssueDownloader(
                            issueId = issue.id,
                            callback = this@AutoDownloadWorker::updateIssueProgress
                        )

                        val result = defaultIssueDownloader.execute()
                        if (result == IssueDownloader.Result.FAILED) {
                            updateIssueProgress(issue, 100)
                        }
                        log("doWork | download ${issue.id} | result: $result")
                    }
                }

                // One-second pause before the local download status of each issue is checked.
                delay(1_000)

                val downloadedIssues = issues.filter(this@AutoDownloadWorker::isDownloaded)
                // Every issue that is not reported as downloaded is counted as failed, including
                // one that failed to update but still has an older complete copy.
                val failedIssues = issues.filter {
                    !downloadedIssues.contains(it)
                }

                val finishedNotificationBuilder = downloadPolicy.createAutoDownloadFinishedNotification(
                    downloadedIssues,
                    failedIssues
                )

                // Posted under NOTIFICATION_ID + 1 = 2, which cancels the progress notification.
                // It is not made a foreground notification, and the run succeeds even when some
                // issues failed.
                updateNotification(
                    notificationBuilder = finishedNotificationBuilder,
                    notificationIdInc = 1,
                    setForeground = false
                )

                log("doWork | done")
                return@withContext Result.success()
            }
        }
    }

    companion object {

        /**
         * Minimum gap in milliseconds between throttled progress notification refreshes.
         */
        private const val MAX_PROGRESS_UPDATE_INTERVAL = 1200L

        private const val NOTIFICATION_ID = 1

        private const val DBG = false
        private const val TAG = "AutoDownloadWorker"

        /**
         * Output is compiled in only when DBG is true; otherwise log does nothing.
         */
        private fun log(message: String) {
            if (DBG) {
                logDebug("$TAG | $message")
            }
        }

        fun start(action: AutoDownloadAction) {
            log("start(action=$action)")

            val constraintsBuilder = run {
                // CONNECTED accepts any network, including mobile data. UNMETERED waits for an
                // unmetered network.
                val networkType = if (App.get().downloadPolicy.isMobileNetworkAllowed()) {
                    NetworkType.CONNECTED
                } else {
                    NetworkType.UNMETERED
                }
                Constraints.Builder().setRequiredNetworkType(networkType)
            }
            val constraints = constraintsBuilder.build()

            val data = workDataOf(
                kIssueIdsArray to action.allIssueIds
            )
            val workerRequest = OneTimeWorkRequestBuilder<AutoDownloadWorker>()
                .setConstraints(constraints)
                .setInputData(data)
                .build()

            // The work is unique under the name TAG with KEEP, so while a run with that name is
            // pending or active, the new request is discarded along with its issue ids.
            WorkManager.getInstance(App.get().applicationContext).enqueueUniqueWork(
                TAG,
                ExistingWorkPolicy.KEEP,
                workerRequest
            )
        }
    }
}
