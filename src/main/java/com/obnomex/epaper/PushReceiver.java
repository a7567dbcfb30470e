/*
 * Turns incoming pushes into notifications. The push's key/value data is read from the intent and
 * the download policy gets the first look. A notification is posted only when the policy declines
 * and a message text is present, on a channel that is created on Android 8 and later.
 */
package com.obnomex.epaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.DirectPushManager;

import java.util.Map;

/**
 * The app's push receiver: the download policy handles (and may hide) an auto-download push; any other push with a
 * message is shown as a notification that opens the app.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "push_channel_01";

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, String> data = DirectPushManager.getData(intent);
        String message = data.get("message");
        // When processPush returns true, the push is consumed and nothing is shown; a push without
        // a message key is dropped as well.
        if (App.get().getDownloadPolicy().processPush(data) || message == null)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.pushNotificationChannelName),
                    NotificationManager.IMPORTANCE_DEFAULT));
        // The tag "push" with the message's hash as id means a later push with the same text
        // replaces the earlier notification instead of adding a second one.
        manager.notify("push", message.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.pushNotificationIcon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(App.get().getSimpleAppStartPendingIntent(null))
                .setAutoCancel(true)
                .build());
    }
}
