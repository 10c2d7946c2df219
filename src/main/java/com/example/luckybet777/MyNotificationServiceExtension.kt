/*
 * Intercepts each incoming OneSignal push, stops OneSignal from showing it, and posts its own
 * notification instead. The title and body are stripped of HTML. The image URL comes from
 * bigPicture, or else from the image or big_picture keys in the additional data.
 * postCustomNotification builds a high-importance channel notification whose tap opens
 * MainActivity, carrying the notification id, title and body as extras. An image that downloads
 * and decodes becomes a big-picture style; otherwise the body is shown as expandable big text.
 */
package com.example.luckybet777

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.text.HtmlCompat
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import java.net.URL

class MyNotificationServiceExtension : INotificationServiceExtension {

    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        // Catches Throwable so a failure is only logged. Because preventDefault runs early, a
        // later failure means no notification appears at all.
        try {
            val notification = event.notification
            val additionalData = notification.additionalData

            val rawTitle = notification.title ?: ""
            val rawBody = notification.body ?: ""

            // Turns markup into plain text; for example "<b>Win</b> &amp; more" becomes "Win &
            // more". A missing title or body becomes empty text.
            val title = HtmlCompat.fromHtml(rawTitle, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            val body = HtmlCompat.fromHtml(rawBody, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

            val displayId = notification.notificationId

            // Without this call OneSignal would display its own copy, and the user would see two
            // notifications.
            event.preventDefault()

            // Takes the first non-null source; optString with a null fallback yields null when the
            // key is absent, so the chain moves on.
            val imageUrl = notification.bigPicture
                ?: additionalData?.optString("image", null)
                ?: additionalData?.optString("big_picture", null)

            Log.d("MyNotificationService", "\uD83D\uDCF8 Final Image URL: $imageUrl")

            postCustomNotification(
                context = event.context,
                notifTag = displayId.toString(),
                title = title,
                body = body,
                imageUrl = imageUrl
            )

        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun postCustomNotification(
        context: Context,
        notifTag: String,
        title: String,
        body: String,
        imageUrl: String?
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name and description.
            // Later edits to importance, lights or vibration here do not reach channels that
            // already exist.
            val channel = NotificationChannel(
                "luckybet777_channel_v1",
                "Luckybet777 Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableLights(true)
                lightColor = Color.GREEN
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }


        val intent = Intent(context, MainActivity::class.java).apply {
            // Opening from the notification clears the app's existing task and starts MainActivity
            // fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("onesignal_track_id", notifTag)
            putExtra("notification_title", title)
            putExtra("notification_body", body)
        }

        // A time-based request code gives each notification its own PendingIntent; with a shared
        // code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier ones. FLAG_IMMUTABLE
        // satisfies the mutability flag required for apps targeting API 31+.
        val pendingIntent = TaskStackBuilder.create(context).run {
            addNextIntentWithParentStack(intent)
            getPendingIntent(
                (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Build the notification
        val builder = NotificationCompat.Builder(context, "luckybet777_channel_v1")
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Show image if available
        if (!imageUrl.isNullOrEmpty()) {
            try {
                // A blocking fetch on the calling thread. decodeStream returns null for data that
                // is not an image, which falls back to big text.
                val bitmap = URL(imageUrl).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) {
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?)
                    )
                    builder.setLargeIcon(bitmap)
                } else {
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        // Show the notification
        val notificationId = (System.currentTimeMillis() / 1000 % Int.MAX_VALUE).toInt()
        nm.notify(notifTag, notificationId, builder.build())
    }
}
