/*
 * Robolectric tests for FcmService that check its manifest registration, the notification channel
 * it creates, and what onMessageReceived posts. Each message test uses deliver to build and create
 * a fresh service, granting POST_NOTIFICATIONS unless told not to. The test then reads the posted
 * notification back from the shadow NotificationManager by FcmService.NOTIFICATION_ID. Finally it
 * unwraps the content PendingIntent to inspect the HomeActivity intent a tap would send.
 */
package com.ixnonor.vocabulary.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.R
import com.ixnonor.vocabulary.ui.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Each call creates a new service instance, so only the shadow notification manager carries
     * state between deliveries; granted = false skips the grant to exercise the denied path.
     */
    private fun deliver(message: RemoteMessage, granted: Boolean = true) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(message)
    }

    /**
     * Builds a data-only message whose payload is exactly the given pairs, so a test can leave out
     * title, body or link.
     */
    private fun data(vararg pairs: Pair<String, String>) =
        RemoteMessage.Builder("to").apply { pairs.forEach { addData(it.first, it.second) } }.build()

    /**
     * Lookup is by the single fixed id, so a later post with that id is what this returns.
     */
    private fun shown() = shadowOf(manager).getNotification(FcmService.NOTIFICATION_ID)
    private fun text(key: String) = shown().extras.getCharSequence(key).toString()
    /**
     * savedIntent is the Intent held inside the content PendingIntent, that is, what tapping the
     * notification would launch.
     */
    private fun tap() = shadowOf(shown().contentIntent).savedIntent

    @Test
    fun manifestRegistersServiceForFirebaseAndHomeAsLauncher() {
        val pm = app.packageManager
        // single() fails the test unless exactly one service in this package answers the Firebase
        // messaging action.
        val found = pm.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FcmService::class.java.name, found.single().serviceInfo.name)
        assertEquals(HomeActivity::class.java.name, pm.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
    }

    @Test
    fun creatingTheServiceRegistersTheChannel() {
        Robolectric.buildService(FcmService::class.java).create()
        val channel = manager.getNotificationChannel(FcmService.CHANNEL_ID)
        assertEquals(FcmService.CHANNEL_NAME, channel.name)
        assertEquals(FcmService.CHANNEL_DESC, channel.description)
    }

    @Test
    fun dataMessagePostsNotificationAndNewestReplacesIt() {
        deliver(data("title" to "Word", "body" to "Learn it", "link" to "app://word/1"))
        assertEquals(FcmService.CHANNEL_ID, shown().channelId)
        assertEquals("Word", text(Notification.EXTRA_TITLE))
        assertEquals("Learn it", text(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_btn_paint_theme, shown().smallIcon.resId)
        assertNotNull(shown().getLargeIcon())
        assertEquals(HomeActivity::class.java.name, tap().component!!.className)
        assertEquals("app://word/1", tap().getStringExtra("deeplink"))
        assertTrue(shadowOf(shown().contentIntent).isImmutable)

        // This second message has no body, and the count of 1 shows it replaced the first
        // notification rather than adding another.
        deliver(data("title" to "Next", "link" to "app://word/2"))
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertEquals("Next", text(Notification.EXTRA_TITLE))
        assertEquals("app://word/2", tap().getStringExtra("deeplink"))
    }

    @Test
    fun notificationMessageWithoutTitleShowsAppName() {
        // The bundle holds only "gcm.n.e" and no title, body or link, so the expected values are
        // the app name and empty strings.
        deliver(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1") }))
        assertEquals(app.getString(R.string.app_name), text(Notification.EXTRA_TITLE))
        assertEquals("", text(Notification.EXTRA_TEXT))
        assertEquals("", tap().getStringExtra("deeplink"))
    }

    @Test
    fun nothingIsPostedWithoutTheGrant() {
        deliver(data("title" to "Word"), granted = false)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun tapOpensHomeWithTheDeeplink() {
        deliver(data("link" to "app://word/3"))
        // setup() takes HomeActivity through create, start and resume with the tapped intent, as a
        // real launch would.
        val home = Robolectric.buildActivity(HomeActivity::class.java, tap()).setup().get()
        assertFalse(home.isFinishing)
        assertEquals("app://word/3", home.intent.getStringExtra("deeplink"))
    }
}
