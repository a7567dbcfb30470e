package com.obnomex.util

import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocument

/** a string of the app's resources */
fun getString(@StringRes id: Int): String {
    return App.get().getString(id)
}

/** the system's notification service */
val notificationManager: NotificationManager
    get() = App.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** the server has a newer version of the issue than the one on the device (see the archive) */
fun needsUpdate(document: PdfDocument): Boolean {
    return App.get().archive().getDocumentsMerged(listOf(document), false, null)
        .any { it.id == document.id && it.isUpdated }
}
