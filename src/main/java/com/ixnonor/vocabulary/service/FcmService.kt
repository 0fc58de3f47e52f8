/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a local notification that opens
 * HomeActivity. The notification channel is registered in onCreate, so it exists before any
 * message is posted to it. For each message, handleNotificationData takes the title and body from
 * the data payload when that is non-empty, and otherwise from the notification payload. The link
 * is read from the data map in both cases. parseNotificationData hands these values to
 * createNotification, which wraps the link in a PendingIntent and posts under one fixed ID.
 */
package com.ixnonor.vocabulary.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.R
import com.ixnonor.vocabulary.ui.activities.HomeActivity

class FcmService : FirebaseMessagingService() {

    companion object{
        const val CHANNEL_ID = "dark.wallpaper.saving.battery.saver.notification"
        const val CHANNEL_NAME = "Walking Tracker App"
        const val CHANNEL_DESC = "Channel for all notifications"
        const val NOTIFICATION_GROUP = "dark.wallpaper.saving.battery.saver.group"
        /**
         * Because one fixed ID is used, each new push replaces the notification already shown
         * instead of adding another.
         */
        const val NOTIFICATION_ID = 69

    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Creating a channel whose ID already exists only updates its name and description, so running
     * this on every service start does no harm.
     */
    private fun createNotificationChannel() {
        val channel =
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .apply {
                    setDescription(CHANNEL_DESC)
                    setName(CHANNEL_NAME)
                }.build()

        NotificationManagerCompat.from(this).createNotificationChannel(channel)
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        handleNotificationData(remoteMessage)
    }

    private fun handleNotificationData(remoteMessage: RemoteMessage) {
        // When the data map is non-empty, title and body come only from it and stay null if those
        // keys are absent. The else branch falls back to the app name and an empty body.
        if (remoteMessage.data.isNotEmpty()) {
            val title = remoteMessage.data["title"]
            val body = remoteMessage.data["body"]
            val imgURL = remoteMessage.data["image"]
            val deeplink = remoteMessage.data["link"]
            Log.e("notificationdata","Title -> 1 [$title] Body noti->  [$body]")
            parseNotificationData(title, body, imgURL,deeplink)
        } else {
            val title = remoteMessage.notification?.title ?: getString(R.string.app_name)
            val body = remoteMessage.notification?.body ?: ""
            val imgURL = remoteMessage.data["image"]
            val deeplink = remoteMessage.data["link"]



            Log.e("notificationdata","Title noti [$title] Body noti [$body]")

            parseNotificationData(title, body, imgURL,deeplink)
        }
    }

    private fun parseNotificationData(
        title: String?,
        body: String?,
        imgURL: String?,
        deeplink: String?
    ) {
        createNotification(title, body,imgURL, deeplink)
    }

    /**
     * Every call uses request code 0 and the same target, so the system returns the same
     * PendingIntent each time. FLAG_UPDATE_CURRENT then overwrites its "deeplink" extra with the
     * newest value. NEW_TASK together with CLEAR_TASK starts HomeActivity in a fresh task and
     * discards any existing back stack.
     */
    fun createPendingIntentWithActivity(context: Context, data: String): PendingIntent {
        val intent = Intent(context, HomeActivity::class.java).apply {
            putExtra("deeplink", data)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

private fun createNotification(
    title: String?,
    body: String?,
    imgUrl: String?,
    deeplink: String?
) {
    val pendingIntent = if (deeplink != null) {
        Log.e("deeplink",deeplink)
        createPendingIntentWithActivity(applicationContext, deeplink)

    } else {
        Log.e("deeplink","deep link null")

        // A missing link still produces a PendingIntent, with an empty extra, so tapping the
        // notification opens HomeActivity either way.
        createPendingIntentWithActivity(applicationContext, "")
    }

    val notification = NotificationCompat.Builder(this, CHANNEL_ID).apply {
        setContentTitle(title)
        setContentText(body)
        // The notification is dismissed once the user taps it.
        setAutoCancel(true)
        setSmallIcon(R.drawable.ic_btn_paint_theme)
        setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_btn_paint_theme))

        priority = NotificationCompat.PRIORITY_DEFAULT
        setGroup(NOTIFICATION_GROUP)
        setContentIntent(pendingIntent)
    }.build()
    NotificationManagerCompat.from(this).apply {
        // If POST_NOTIFICATIONS is not granted, the built notification is dropped without any
        // signal to the sender.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Since apply is inline, this return leaves createNotification itself, not just the
            // lambda.
            return
        }

        notify(NOTIFICATION_ID, notification)
    }
}
}
