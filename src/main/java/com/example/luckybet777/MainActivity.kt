package com.example.luckybet777

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.luckybet777.utils.NotificationReadManager
import com.onesignal.OneSignal
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import unnamed.ImagePreviewDialogFragment

/**
 * File-private holder that stays null until a manager is assigned to it.
 */
private var updateManager: ForceUpdateManager? = null

/**
 * Launcher: the notification list with its unread badge, the update check and the push SDK's start.
 */
class MainActivity : FragmentActivity() {

    private val notifications = mutableListOf<NotificationItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        updateManager = ForceUpdateManager(this)
        updateManager?.checkVersion()

        findViewById<RecyclerView>(R.id.notificationList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = NotificationAdapter(notifications, intent.getStringExtra("onesignal_track_id")) { url ->
                ImagePreviewDialogFragment.newInstance(url).show(supportFragmentManager, "image_preview")
            }
        }
        loadNotifications()
        updateUnreadBadge()
    }

    override fun onResume() {
        super.onResume()
        updateManager?.onResume()
    }

    fun updateUnreadBadge() {
        val count = NotificationReadManager.getUnreadCount(this, notifications.mapNotNull { it.trackId })
        findViewById<TextView>(R.id.unreadBadge).text = count.toString()
    }

    // Fetched like the update check: OkHttp on a background thread, results posted with runOnUiThread.
    private fun loadNotifications() {
        Thread {
            try {
                val request = Request.Builder().url("https://updates.example/apk/notifications.json").build()
                val body = OkHttpClient().newCall(request).execute().body?.string() ?: return@Thread
                val array = JSONArray(body)
                val items = (0 until array.length()).map { i ->
                    val o = array.getJSONObject(i)
                    NotificationItem(
                        id = o.getInt("id"),
                        title = o.getString("title"),
                        message = o.getString("message"),
                        image = o.optString("image", null),
                        updatedAt = o.getString("updatedAt"),
                        trackId = o.optString("trackId", null)
                    )
                }
                runOnUiThread {
                    notifications.addAll(items)
                    findViewById<RecyclerView>(R.id.notificationList).adapter?.notifyDataSetChanged()
                    updateUnreadBadge()
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Loading notifications failed", e)
            }
        }.start()
    }
}
