package com.example.luckybet777

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** ForceUpdateManager as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class ForceUpdateManagerTest : ServerTest() {

    private val packageManager = RuntimeEnvironment.getApplication().packageManager
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val message get() = activity.findViewById<TextView>(R.id.updateMessage)

    private fun launch(version: String, granted: Boolean = true) {
        shadowOf(packageManager).setCanRequestPackageInstalls(granted)
        routes["/apk/version.json"] = MockResponse().setBody(version)
        routes["/apk/notifications.json"] = MockResponse().setBody("[]")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(activity).clearNextStartedActivities() // the notification permission request
    }

    private fun version(code: Int) =
        """{"versionCode": $code, "apkUrl": "https://updates.example/apk/app.apk", "notes": "New things"}"""

    @Test
    fun higherVersionShowsTheNotesAndEqualOrBadBodiesShowNothing() {
        launch(version(2))
        assertTrue(waitUntil { message != null })
        assertEquals("New things", message.text.toString())

        for (body in listOf(version(1), "not json")) {
            controller.destroy()
            val earlier = server.requestCount
            launch(body)
            settle(requests = earlier + 2)
            assertNull(message)
        }
    }

    @Test
    fun withoutTheGrantTheOverlayOpensSettingsAndResumeAfterTheGrantShowsTheUpdate() {
        launch(version(2), granted = false)
        assertTrue(waitUntil { message != null })
        assertEquals("You must grant permission to install updates.", message.text.toString())
        activity.findViewById<TextView>(R.id.updateNowBtn).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example.luckybet777", settings.dataString)

        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        shadowOf(packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(3, content.childCount)
        val overlay = content.getChildAt(2)
        assertEquals("Permission granted. Please update now.",
            overlay.findViewById<TextView>(R.id.updateMessage).text.toString())
        controller.pause().resume()
        assertEquals(3, content.childCount)
    }

    @Test
    fun downloadIsInstalledOnlyWhenSignedByTheAppsSigners() {
        val name = RuntimeEnvironment.getApplication().packageName
        setSigners(shadowOf(packageManager).getInternalMutablePackageInfo(name), "0a0b")
        routes["/apk/app.apk"] = MockResponse().setBody("apk bytes")
        launch(version(2))
        assertTrue(waitUntil { message != null })
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        val archive = PackageInfo().apply { packageName = name }
        shadowOf(packageManager).setPackageArchiveInfo(file.path, archive)

        setSigners(archive, "0a0b")
        val earlier = server.requestCount
        repeat(2) { activity.findViewById<TextView>(R.id.updateNowBtn).performClick() } // a second tap while it runs
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        settle(requests = earlier + 1)
        assertEquals(earlier + 1, server.requestCount)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.example.luckybet777.provider/downloads/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("apk bytes", file.readText())

        setSigners(archive, "0c0d")
        activity.findViewById<TextView>(R.id.updateNowBtn).performClick()
        assertTrue(waitUntil { !file.exists() })
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(file.exists())
    }

    private fun setSigners(info: PackageInfo, signer: String) {
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
    }
}
