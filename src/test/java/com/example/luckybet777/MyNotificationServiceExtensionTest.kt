@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // the SDK's own event classes are internal to it

package com.example.luckybet777

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.onesignal.core.internal.time.impl.Time
import com.onesignal.notifications.INotificationServiceExtension
import com.onesignal.notifications.internal.NotificationReceivedEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.onesignal.notifications.internal.Notification as PushNotification

@RunWith(RobolectricTestRunner::class)
class MyNotificationServiceExtensionTest : ServerTest() {

    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Hands a push to the extension the way the SDK does: class name from the app's meta-data. */
    private fun receive(image: String): Any {
        val name = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("com.onesignal.NotificationServiceExtension")
        val extension = Class.forName(name!!).getDeclaredConstructor().newInstance() as INotificationServiceExtension
        val payload = JSONObject()
            .put("custom", JSONObject().put("i", "push-1").put("a", JSONObject()))
            .put("title", "<b>Big</b> news")
            .put("alert", "Hello <i>there</i>")
            .put("bicon", "https://updates.example/apk/$image")
        return NotificationReceivedEvent(context, PushNotification(payload, Time())).also {
            extension.onNotificationReceived(it)
        }
    }

    @Test
    fun pushIsPostedAsTheAppsOwnNotificationWithItsPicture() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        routes["/apk/pic.png"] = MockResponse().setBody(Buffer().write(png.toByteArray()))
        val event = receive("pic.png")

        assertTrue(event.javaClass.getMethod("isPreventDefault").invoke(event) as Boolean)
        val posted = notificationManager.activeNotifications.single()
        assertEquals("push-1", posted.tag)
        val extras = posted.notification.extras
        assertEquals("Big news", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hello there", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.BigPictureStyle::class.java.name, extras.getString(Notification.EXTRA_TEMPLATE))
        val open = shadowOf(posted.notification.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("push-1", open.getStringExtra("onesignal_track_id"))
        assertEquals("Big news", open.getStringExtra("notification_title"))
        assertEquals("Hello there", open.getStringExtra("notification_body"))
    }

    @Test
    fun pushWhoseImageDoesNotLoadGetsTheBigTextStyle() {
        receive("missing.png")
        val extras = notificationManager.activeNotifications.single().notification.extras
        assertEquals(Notification.BigTextStyle::class.java.name, extras.getString(Notification.EXTRA_TEMPLATE))
    }
}
