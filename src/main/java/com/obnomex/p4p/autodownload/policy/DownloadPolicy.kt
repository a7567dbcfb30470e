/*
 * Decides how incoming push messages are handled for automatic issue downloads, and builds the
 * notifications shown while those downloads run. processPush classifies a message. For a download
 * push it records the time in shared preferences, parks the parsed AutoDownloadAction, registers
 * for "evAppInitDone" and starts app initialization; uiEvent then hands the parked action to
 * AutoDownloadWorker, but only once the app state was freshly loaded from the network. Ordinary
 * "message" pushes arriving within eight hours of the last download action are swallowed. Open
 * methods give defaults that subclasses override, and the user's enable and mobile-data switches
 * are kept in shared preferences.
 */
package com.obnomex.p4p.autodownload.policy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.App
import com.obnomex.p4p.AppState
import com.obnomex.p4p.autodownload.AutoDownloadAction
import com.obnomex.p4p.autodownload.AutoDownloadWorker
import com.obnomex.p4p.model.PdfDocument
import com.obnomex.p4plib.R
import com.obnomex.pushlib.DirectPushManager
import com.obnomex.util.getString
import com.obnomex.util.notificationManager

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Klasa odpowiedzialna m.in. za obsługę akcji push
 */
open class DownloadPolicy : EvReceiver {

    /**
     * Key names that isAutoDownloadPush looks for as plain substrings of the raw action JSON text,
     * not as parsed fields.
     */
    object Action {
        /**
         * Parametr przekazywany w akcji 'download'
         */
        const val DOWNLOAD_PDF_IDS = "pdfDocumentIds"
        const val DOWNLOAD_GROUP_IDS = "pdfPlaceIds"
        const val DOWNLOAD = "download"
    }

    /**
     * DBG is a compile-time false, so this and logError print nothing unless that constant is
     * changed; both use the error log level regardless of severity.
     */
    private fun log(message: String) {
        if (DBG) {
            Log.e(TAG, message)
        }
    }

    private fun logError(message: String) {
        if (DBG) {
            Log.e(TAG, "downloadPolicy | Error: $message")
        }
    }

    /**
     * Akcja do wykonania po zakończeniu inicjalizacji aplikacji
     * (zdarzenie 'evAppInitDone')
     */
    private var pendingDownloadAction: AutoDownloadAction? = null

    /**
     * Nazwa kanału, z którego są wysyłane push'e autopobierania
     */
    open fun getAutoDownloadPushChannelId(): String? {
        return null
    }

    /**
     * Czy funkcja autopobierania niezbędna dla danej wersji modułu powinna
     * być odblokowana
     */
    open fun isAutoDownloadAvailable(): Boolean {
        return false
    }

    /**
     * Czy funkcja autopobierania powinna być domyślnie włączona
     */
    open fun isAutoDownloadEnabledByDefault(): Boolean {
        return false
    }

    /**
     * Czy autopobieranie powinno działać na transmisji mobilnej
     * domyślnie
     */
    open fun isMobileNetworkAllowedByDefault(): Boolean {
        return false
    }

    /**
     * Define the importance level for a notification channel

     * @return Importance level
     */
    @RequiresApi(Build.VERSION_CODES.N)
    open fun getAutoDownloadNotificationImportance(): Int {
        return NotificationManager.IMPORTANCE_LOW
    }

    /**
     * Tworzy kanał powiadomień autopobierania (tylko od Android O)
     *
     * @return kanał lub null dla starszych wersji systemu
     */
    private fun createAutoDownloadNotificationChannel(): NotificationChannel? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.autoDownloadNotificationChannelName)
            val importance = getAutoDownloadNotificationImportance()
            val channel = NotificationChannel("auto_download_channel_01", name,
                    importance)
            channel.description = getString(R.string.autoDownloadNotificationChannelDescription)
            channel.enableLights(true)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
            return channel
        }
        return null
    }

    /**
     * Created on first access, which also registers the channel with the system; it stays null
     * below Android O.
     */
    private val autoDownloadChannel: NotificationChannel? by lazy { createAutoDownloadNotificationChannel() }

    /**
     * Resolved once on first use, so the channel id is fixed for the lifetime of this object.
     */
    private val autoDownloadChannelId: String by lazy { getAutoDownloadNotificationChannelId() }

    /**
     * Fetched lazily so that App.getPreferences() is not called while this object is being
     * constructed.
     */
    private val preferences: SharedPreferences by lazy { App.getPreferences() }

    /**
     * Tworzy AutoDownloadAction z obiektu JSON akcji push
     */
    open fun getAutoDownloadAction(actionJSON: JSONObject?): AutoDownloadAction? {
        return AutoDownloadAction(actionJSON)
    }

    /**
     * State counts as fresh only when its status is STATUS_LOADED and it was not restored, so a
     * missing, cached or restored state makes startDownloadWorker refuse the action.
     */
    private fun hasFreshAppState(): Boolean {
        val appState: AppState? = App.get().state
        return if (appState == null) {
            false
        } else {
            log("hasFreshAppState | appState exists")
            val loadedFromNetwork: Boolean = appState.statusCode == AppState.STATUS_LOADED
            log("hasFreshAppState | loadedFromNetwork: $loadedFromNetwork, " + "isRestored: ${appState.isRestoredState}")
            loadedFromNetwork && !appState.isRestoredState
        }
    }

    /**
     * Starts from the shared ongoing builder, then clears the content intent so tapping the
     * initialization notice opens nothing.
     */
    open fun createAutoDownloadInitNotification(): NotificationCompat.Builder {
        val builder = defaultNotificationBuilder
                .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInit)
                .setTicker(getString(R.string.autoDownloadNotifyInitializing))
                .setContentText(getString(R.string.autoDownloadNotifyInitializing))

        // Pusta akcja dla kliknięcia
        builder.setContentIntent(null)
        return builder
    }

    /**
     * On Android O and newer the forced unwrap holds, because
     * createAutoDownloadNotificationChannel returns a channel on exactly those versions; older
     * systems get "miscellaneous".
     */
    private fun getAutoDownloadNotificationChannelId(): String {
        val channelId: String

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = autoDownloadChannel!!.getId()
        } else {
            channelId = "miscellaneous"
        }
        return channelId
    }

    /**
     * The issue's release date is shown as day.month.year in the device locale, e.g. "05.03.2021",
     * inside the downloading text.
     */
    open fun createAutoDownloadProgressNotification(issue: PdfDocument): NotificationCompat.Builder {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val formattedIssueDate = dateFormat.format(issue.releaseDateFull)
        val progressText = App.get().getString(R.string.autoDownloadNotifyDownloading, formattedIssueDate)

        return defaultNotificationBuilder
                .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadInProgress)
                .setTicker(progressText)
                .setContentText(progressText)
    }

    /**
     * A getter rather than a stored value, so each call returns a new builder; changes made by one
     * notification never leak into another. Builders start as ongoing.
     */
    private val defaultNotificationBuilder: NotificationCompat.Builder
        get() = NotificationCompat.Builder(App.get(), autoDownloadChannelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(App.get().getSimpleAppStartPendingIntent(null))
                .setStyle(NotificationCompat.BigTextStyle()).setOngoing(true)

    /**
     * The success text is followed by a newline only when there are successes. With both lists
     * empty the text is empty, and with only successes it ends in a newline. Unlike the other
     * notifications, this one is not ongoing and is auto-cancelled.
     */
    open fun createAutoDownloadFinishedNotification(
            downloadedIssues: List<PdfDocument>,
            failedIssues: List<PdfDocument>): NotificationCompat.Builder {
        val message = StringBuilder()
        if (downloadedIssues.isNotEmpty()) {
            message.append(getAutoDownloadSuccessMessage(downloadedIssues))
            message.append("\n")
        }
        if (failedIssues.isNotEmpty()) {
            message.append(getAutoDownloadFailedMessage(failedIssues))
        }

        val messageString = message.toString()
        return defaultNotificationBuilder
                .setSmallIcon(R.drawable.autoDownloadNotificationIconDownloadDone)
                .setTicker(messageString)
                .setContentText(messageString)
                .setOngoing(false).setAutoCancel(true)
    }

    /**
     * @param messageData dane wiadomości push

     * @return czy akcja powinna być zużyta (nie przekazywana dalej)
     */
    fun processPush(messageData: Map<String, String>): Boolean {
        // Any exception, including malformed JSON in the action, the "apps" field or an override,
        // is caught below and turns the result into false.
        try {
            // The "acction" key is read first, and "action" is used only when it is absent.
            var action = messageData.get("acction")
            if (action == null) {
                action = messageData.get("action")
            }

            log("processPush(action=" + action + ", messageData="
                    + messageData + ")")

            val isAutoDownloadPush = this.isAutoDownloadPush(action, messageData)
            log("processPush (isAutoDownloadPush=" + isAutoDownloadPush + ")")

            // A push that is neither a download push nor carries a "message" key is left for other
            // handlers.
            if (!isAutoDownloadPush && !messageData.containsKey("message")) {
                // Nie trzeba konsumować - przekazujemy dalej
                return false
            }

            val actionObject: JSONObject?
            if (action != null && !action.isEmpty()) {
                actionObject = JSONObject(action)
            } else {
                actionObject = null
            }

            // The base implementation always returns an action, even for a null JSON object; the
            // null check below matters only for overrides.
            val autoDownloadAction = this.getAutoDownloadAction(actionObject)

            if (isAutoDownloadPush && isAutoDownloadAvailable() && autoDownloadAction != null) {

                // When disabled, nothing is stored or started, but the action still decides
                // whether the push is consumed.
                if (!isAutoDownloadEnabled()) {
                    log("processPush | AutoDownload disabled")
                    return autoDownloadAction.consumedPush
                }

                // This timestamp is what the eight-hour consumption window below is measured from.
                val edit = preferences.edit()
                edit.putLong("prefAutoDownloadLastActionTsMillis",
                        App.get().timestampMillis)
                edit.apply()

                // Czekamy na zainicjowanie się aplikacji
                this.pendingDownloadAction = autoDownloadAction
                EV.register("evAppInitDone", this)

                App.get().mainActivityOnCreate(null)
                App.get().initApp(true)

                return autoDownloadAction.consumedPush
            } else {
                log("processPush | no AutoDownloadAction")
            }

            // Only a push with no action and a "message" key reaches the time check; a push
            // carrying any action is passed on.
            if (actionObject != null || !messageData.containsKey("message")) {
                return false
            }

            // Zwykła wiadomość push jest konsumowana, jeśli niedawno
            // wykonano akcję autopobierania

            val previousActionTimestamp = preferences.getLong(
                    "prefAutoDownloadLastActionTsMillis", 0)

            // Example: a download action 3 hours earlier gives 10,800,000 ms, below the 28,800,000
            // ms window, so the message is consumed. With no stored timestamp the default 0 makes
            // the difference the full current timestamp.
            val timestampDiff = App.get().timestampMillis - previousActionTimestamp

            if (timestampDiff < CONSUME_NEW_ISSUE_PUSH_DELAY) {
                return true
            }
        } catch (t: Throwable) {
            log("processPush | failed: " + t)
            t.printStackTrace()
        }

        return false
    }

    /**
     * Czy podana wiadomość push powinna być obsłużona przez aplikację
     * (np. zainicjować pobieranie lub zaplanować)

     * @param messageData mapa w formacie 'klucz: wartość'
     */
    @Throws(JSONException::class)
    private fun isAutoDownloadPush(action: String?, messageData: Map<String, String>): Boolean {
        // An "apps" object decides on its own, by "content-available" equal to 1; the action
        // string is then ignored.
        val appsField = messageData.get("apps")
        val appsObject = if (appsField != null) JSONObject(appsField) else null

        if (appsObject != null) {
            val isAutoDownloadPush = appsObject.optInt("content-available", 0) == 1
            log("isAutoDownloadPush | appsObject result (isAutoDownloadPush:" + isAutoDownloadPush + ")")

            return isAutoDownloadPush
        }

        // Otherwise the text must contain "download" and one of the id keys. Because these are
        // substring tests, a key appearing inside any value also matches.
        if (action == null || !action.contains(Action.DOWNLOAD)) {
            return false
        }

        // Filtrowanie po action
        val isAutoDownloadPush = action.contains(
                DownloadPolicy.Action.DOWNLOAD_PDF_IDS) || action.contains(DownloadPolicy.Action.DOWNLOAD_GROUP_IDS)
        log("isAutoDownloadPush | ACTION result (isAutoDownloadPush:" + isAutoDownloadPush + ")")
        return isAutoDownloadPush
    }

    /**
     * Po 'evAppInitDone' wykonuje oczekującą akcję autopobierania
     */
    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        // Returns true only for "evAppInitDone"; every such event retries the parked action.
        log("uiEvent (eventName:" + eventName + ", data:" + data + ")")
        if (eventName == "evAppInitDone") {
            offerPendingAction()
            return true
        }
        return false
    }

    /**
     * Próbuje uruchomić oczekującą akcję; po udanym starcie jest ona usuwana
     */
    private fun offerPendingAction() {
        // The action is cleared only after a successful start; otherwise it stays parked, so a
        // later "evAppInitDone" can retry it.
        val action = pendingDownloadAction
        log("offerPendingAction (action: $action)")
        if (startDownloadWorker(action)) {
            pendingDownloadAction = null
        }
    }

    /**
     * Does nothing when no push channel id is provided, which is the base behaviour, or when
     * DirectPushManager.get() returns null.
     */
    private fun setSubscribedToChannel(enabled: Boolean) {
        val pushChannelId = getAutoDownloadPushChannelId()

        if (pushChannelId == null) {
            logError("setSubscribedToChannel | pushChannelId not provided!")
            return
        }

        val pushMessagesPolicy = DirectPushManager.get()
        if (pushMessagesPolicy == null) {
            logError("setSubscribedToChannel | wrong pushMessagesPolicy!")
            return
        }

        log("setSubscribedToChannel | pushChannelId: "
                + pushChannelId + ", enabled: " + enabled)

        val channel = pushMessagesPolicy.getChannel(pushChannelId)
        channel.setSubscribed(enabled)
        pushMessagesPolicy.directSubscribeToChannel(channel)
    }

    /**
     * A stored preference wins, and the subclass default applies only until the user has set a
     * value.
     */
    open fun isAutoDownloadEnabled(): Boolean {
        val enabledByDefault = isAutoDownloadEnabledByDefault()
        return preferences.getBoolean("prefAutoDownloadEnabled",
                enabledByDefault)
    }

    /**
     * The preference is saved first, and the push channel subscription is then changed to match
     * it.
     */
    open fun setAutoDownloadEnabled(enabled: Boolean) {
        val edit = preferences.edit()
        edit.putBoolean("prefAutoDownloadEnabled", enabled)
        edit.apply()

        setSubscribedToChannel(enabled)
    }

    /**
     * Same rule as isAutoDownloadEnabled: the stored choice wins, and the subclass default fills
     * in until one exists.
     */
    fun isMobileNetworkAllowed(): Boolean {
        val allowedByDefault = isMobileNetworkAllowedByDefault()
        return preferences.getBoolean(
                "prefAutoDownloadAllowMobileNetwork",
                allowedByDefault)
    }

    fun setMobileNetworkAllowed(isAllowed: Boolean) {
        val edit = preferences.edit()
        edit.putBoolean("prefAutoDownloadAllowMobileNetwork",
                isAllowed)
        edit.apply()
    }

    /**
     * @param action akcja do wykonania

     * @return czy udało się rozpocząć pobieranie (wymaga świeżego stanu
     * aplikacji)
     */
    private fun startDownloadWorker(action: AutoDownloadAction?): Boolean {
        // Returns false both for a null action and for a stale state, so the caller keeps the
        // action only in the second case.
        val appState = App.get().state
        log("startDownloadWorker (action: $action, state:$appState)")
        if (action != null) {
            if (!hasFreshAppState()) {
                return false
            }
            AutoDownloadWorker.start(action)
            return true
        }
        return false
    }

    open fun getAutoDownloadFailedMessage(failedIssues: List<PdfDocument>): String {
        val issuesDatesTyped = createDatesString(failedIssues)
        return App.get().getString(R.string.autoDownloadNotifyDownloadFailed,
                issuesDatesTyped)
    }

    open fun getAutoDownloadSuccessMessage(downloadedIssues: List<PdfDocument>): String {
        val issuesDatesTyped = createDatesString(downloadedIssues)
        return App.get().getString(
                R.string.autoDownloadNotifyDownloadSuccess, issuesDatesTyped)
    }

    /**
     * Joins dates with commas and puts " und " before the last one. Three issues give "d1, d2 und
     * d3", two give "d1 und d2", one gives "d1", and an empty list gives "".
     */
    protected fun createDatesString(issues: List<PdfDocument>): String {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val datesStringBuilder = StringBuilder()
        for ((i, issue) in issues.withIndex()) {
            if (i == issues.size - 1 && issues.size > 1) {
                datesStringBuilder.append(" und ")
            }
            datesStringBuilder.append(dateFormat
                    .format(issue.releaseDateFull))
            // The comma goes after every date except the last two, so the final pair is joined
            // only by " und ".
            if (i < issues.size - 2) {
                datesStringBuilder.append(", ")
            }
        }
        return datesStringBuilder.toString()
    }

    fun isSecureDownload(): Boolean {
        return App.get().isSecureDownload()
    }

    /**
     * CONSUME_NEW_ISSUE_PUSH_DELAY is 8 hours, that is 28,800,000 milliseconds, compared against
     * the stored last-action timestamp in processPush.
     */
    companion object {

        private const val DBG = false

        private const val TAG = "DownloadPolicy"

        /**
         * Czas, przez który zwykłe wiadomości push są konsumowane
         * po ostatniej akcji autopobierania
         */
        private val CONSUME_NEW_ISSUE_PUSH_DELAY = TimeUnit.HOURS.toMillis(8)
    }

}
