/*
 * Shows a single high-priority notification with a fixed title and id. On Android O and later it
 * first registers its channel, since a notification on a channel that does not exist is not shown
 * there.
 */
package com.lanvetia.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvetia.R

/**
 * Shows the message as a notification on CHANNEL_ID, creating the channel where the platform has
 * channels.
 */
fun makeStatusNotification(message: String, context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(CHANNEL_ID, VERBOSE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        channel.description = VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION
        // Creating a channel whose id already exists does not fail, so this runs on every call.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.loader_colorful)
        .setContentTitle(NOTIFICATION_TITLE)
        .setContentText(message)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
    // The id is constant, so each message replaces the previous notification instead of adding
    // one.
    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
}
