/*
 * Posts high-importance alarm notifications on one channel and makes sure the channel exists
 * before each post. Each notification carries a PendingIntent, keyed by the notification id, that
 * opens the app's launch activity with the event, device and alarm-type extras. showLocalAlarm
 * reports false instead of posting when notifications are off or the post is refused. clearAll
 * cancels every notification the app has posted.
 */
package com.norvirix.yiyudevice.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norvirix.yiyudevice.R

/**
 * Local alarm notifications. A tap opens the app's launcher activity (MainActivity) with the event_id / device_id / alarm_type
 * extras that [NotificationRouter] reads.
 */
object AlarmNotifier {
    /**
     * Code cannot change the importance of a channel that already exists, so a different
     * importance would need a new id.
     */
    const val CHANNEL_ID = "yiyu.alarms"

    /** Creating an existing channel again changes nothing, so this is safe to call repeatedly. */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "设备告警", NotificationManager.IMPORTANCE_HIGH)
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /** Returns false when the app may not post notifications. */
    fun showLocalAlarm(
        context: Context,
        title: String,
        body: String,
        notificationId: Int,
        deviceId: String,
        alarmType: String,
        eventId: String,
    ): Boolean {
        val manager = NotificationManagerCompat.from(context)
        // Checked first so that a blocked app builds nothing and reports false.
        if (!manager.areNotificationsEnabled()) return false
        ensureChannel(context)
        // Without a launcher activity this falls back to an empty Intent. SINGLE_TOP with
        // CLEAR_TOP sends the tap to an existing activity instance instead of stacking a new one.
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(NotificationRouter.EXTRA_EVENT_ID, eventId)
            .putExtra(NotificationRouter.EXTRA_DEVICE_ID, deviceId)
            .putExtra(NotificationRouter.EXTRA_ALARM_TYPE, alarmType)
        // The notification id is also the request code, so each notification keeps its own extras.
        // UPDATE_CURRENT replaces the extras when an id is reused.
        val tap = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // notify can throw SecurityException when the notification permission is missing, and that
        // case is reported as false.
        return try {
            manager.notify(notificationId, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    fun clearAll(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }
}
