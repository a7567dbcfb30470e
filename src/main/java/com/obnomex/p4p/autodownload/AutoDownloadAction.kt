package com.obnomex.p4p.autodownload

import com.obnomex.p4p.App
import com.obnomex.p4p.autodownload.policy.DownloadPolicy
import org.json.JSONObject

/**
 * The 'download' action of a push, {"download": {"pdfDocumentIds": [..], "pdfPlaceIds": [..], "consumePush": true}};
 * without an action (a silent push) the newest issue of each group.
 */
class AutoDownloadAction(actionJSON: JSONObject?) {

    private val params: JSONObject? = actionJSON?.optJSONObject(DownloadPolicy.Action.DOWNLOAD)

    private val documentIds = ids(DownloadPolicy.Action.DOWNLOAD_PDF_IDS)

    private val placeIds = ids(DownloadPolicy.Action.DOWNLOAD_GROUP_IDS)

    /** the push is not shown to the user */
    val consumedPush: Boolean = params?.optBoolean("consumePush", true) ?: true

    /** the issues named, and the newest issue of each group named, by the current app state */
    val allIssueIds: IntArray
        get() {
            val pdfPlaces = App.get().state?.pdfPlaces
            val latestDocs = if (params == null) {
                pdfPlaces?.latestDocs.orEmpty()
            } else {
                placeIds.mapNotNull { pdfPlaces?.findGroupById(it)?.latestDoc }
            }
            return (documentIds + latestDocs.map { it.id }).distinct().toIntArray()
        }

    private fun ids(key: String): List<Int> {
        val array = params?.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.getInt(it) }
    }

    override fun toString(): String {
        return "AutoDownloadAction(documentIds=$documentIds, placeIds=$placeIds, consumedPush=$consumedPush)"
    }
}
