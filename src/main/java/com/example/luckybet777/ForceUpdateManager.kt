/*
 * Fetches a remote version manifest on a background thread and compares its versionCode with the
 * installed one. When the manifest is newer, it lays an overlay over the activity's content frame.
 * On API 26+, if the app may not install packages, the overlay sends the user to settings and
 * keeps the APK URL in pendingApkUrl. The host activity's onResume must call onResume here so the
 * update overlay appears once the permission is granted. Tapping update downloads the APK to
 * app-specific storage, checks that its package name and signing certificates match the running
 * app, then opens the system installer through a FileProvider URI or deletes the file.
 */
package com.example.luckybet777

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps the activity for its whole lifetime; every view change runs on the main thread, either
 * from click handlers or through runOnUiThread.
 */
class ForceUpdateManager(private val activity: Activity) {

    private val client = OkHttpClient()
    /**
     * A fixed name, so each download overwrites the previous file in the same directory instead of
     * piling up copies.
     */
    private val APK_FILE_NAME = "update.apk"
    private var overlayView: FrameLayout? = null
    /**
     * Non-null means the install permission was missing when the update was offered; onResume
     * clears it once the permission is granted.
     */
    private var pendingApkUrl: String? = null
    /**
     * Volatile because it is set on the main thread and cleared on the download thread.
     */
    @Volatile private var downloading = false

    /**
     * Runs on its own thread because OkHttp's execute blocks, and Android throws
     * NetworkOnMainThreadException for network calls on the main thread.
     */
    fun checkVersion() {
        Thread {
            try {
                val request = Request.Builder().url("https://updates.example/apk/version.json").build()
                val response = client.newCall(request).execute()
                // A null body ends the thread with no update. Malformed JSON or a missing key
                // throws JSONException and reaches the catch below.
                val json = JSONObject(response.body?.string() ?: return@Thread)

                val newVersion = json.getInt("versionCode")
                val apkUrl = json.getString("apkUrl")
                val notes = json.getString("notes")

                val currentVersion = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode

                // Example: installed 12 and server 13 shows the overlay; equal or higher installed
                // codes do nothing.
                if (currentVersion < newVersion) {
                    activity.runOnUiThread {
                        handlePermissionAndUpdate(apkUrl, notes)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    // Check permission and show appropriate overlay
    private fun handlePermissionAndUpdate(apkUrl: String, notes: String) {
        // canRequestPackageInstalls exists only from API 26, so older devices go straight to the
        // update overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingApkUrl = apkUrl
            showPermissionMessage()
        } else {
            showForceUpdateOverlay(apkUrl, notes)
        }
    }

    private fun showPermissionMessage() {
        val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
        // Inflated with attachToRoot false and then added, so the overlay gets FrameLayout params
        // and draws above the existing content.
        overlayView = LayoutInflater.from(activity)
            .inflate(R.layout.layout_force_update, rootView, false) as FrameLayout
        rootView.addView(overlayView)

        val message = overlayView!!.findViewById<TextView>(R.id.updateMessage)
        val button = overlayView!!.findViewById<Button>(R.id.updateNowBtn)

        message.text = "You must grant permission to install updates."
        button.text = "Open Settings"
        // The settings screen returns no result; the app learns of the grant only when onResume
        // runs afterwards.
        button.setOnClickListener {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            activity.startActivity(intent)
        }
    }

    private fun showForceUpdateOverlay(apkUrl: String, notes: String) {
        val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
        overlayView = LayoutInflater.from(activity)
            .inflate(R.layout.layout_force_update, rootView, false) as FrameLayout
        rootView.addView(overlayView)

        val message = overlayView!!.findViewById<TextView>(R.id.updateMessage)
        val button = overlayView!!.findViewById<Button>(R.id.updateNowBtn)

        message.text = notes
        button.setOnClickListener {
            downloadAndInstall(apkUrl)
        }
    }

    private fun downloadAndInstall(apkUrl: String) {
        // One download at a time: taps while it runs are ignored, so no two threads write the file.
        if (downloading) return
        // Set on the main thread before the worker starts, so a second tap in the same frame
        // already sees it.
        downloading = true
        Thread {
            try {
                val request = Request.Builder().url(apkUrl).build()
                val response = client.newCall(request).execute()
                // App-specific external storage, which needs no storage permission.
                val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME)
                // Both streams are closed after the copy. A null body leaves an empty file, which
                // fails the signer check below and is deleted.
                response.use { FileOutputStream(file).use { out -> response.body?.byteStream()?.copyTo(out) } }

                if (hasSameSignerAsApp(file)) {
                    installApk(file)
                } else {
                    file.delete()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Reset whether the APK was installed, rejected or failed, so the button works
                // again.
                downloading = false
            }
        }.start()
    }

    /**
     * Any unreadable archive, different package name or absent signing info returns false.
     * Certificates are compared as sets, so their order is irrelevant. An empty archive set is
     * rejected explicitly because two empty sets would compare equal.
     */
    private fun hasSameSignerAsApp(file: File): Boolean {
        val pm = activity.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (archive.packageName != activity.packageName) return false
            val archiveSigners = archive.signingInfo?.apkContentsSigners ?: return false
            val appSigners = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners ?: return false
            // Example: archive {A} against app {A} is true; archive {A, B} against app {A} is
            // false.
            archiveSigners.isNotEmpty() && archiveSigners.toSet() == appSigners.toSet()
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
            if (archive.packageName != activity.packageName) return false
            @Suppress("DEPRECATION")
            val archiveSigners = archive.signatures ?: return false
            @Suppress("DEPRECATION")
            val appSigners = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                .signatures ?: return false
            archiveSigners.isNotEmpty() && archiveSigners.toSet() == appSigners.toSet()
        }
    }

    private fun installApk(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the download directory; the catch in downloadAndInstall then logs it.
        val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", file)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Called from the download thread, so the activity is started on the main thread.
        activity.runOnUiThread { activity.startActivity(intent) }
    }

    fun onResume() {
        // Permission got granted after user clicked "Open Settings"
        pendingApkUrl?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                activity.packageManager.canRequestPackageInstalls()
            ) {
                showForceUpdateOverlay(it, "Permission granted. Please update now.")
                pendingApkUrl = null
            }
        }
    }
}
