package com.example.luckybet777

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.luckybet777.utils.NotificationReadManager
import com.onesignal.OneSignal
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ImagePreviewDialogFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {

    private val list = """[
        {"id": 1, "title": "First", "message": "Hello <a href=\"https://updates.example/\">link</a>",
         "image": "https://updates.example/apk/a.png", "updatedAt": "10:00", "trackId": "t1"},
        {"id": 2, "title": "Second", "message": "<b>Bold</b>", "updatedAt": "11:00", "trackId": "t2"},
        {"id": 3, "title": "Untracked", "message": "No id", "updatedAt": "12:00"}
    ]"""

    private lateinit var activity: MainActivity
    private val recycler get() = activity.findViewById<RecyclerView>(R.id.notificationList)
    private val badge get() = activity.findViewById<TextView>(R.id.unreadBadge).text.toString()

    private fun launch(body: String, trackId: String? = null) {
        routes["/apk/notifications.json"] = MockResponse().setBody(body)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        trackId?.let { intent.putExtra("onesignal_track_id", it) }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun row(position: Int): NotificationAdapter.ViewHolder =
        recycler.findViewHolderForAdapterPosition(position) as NotificationAdapter.ViewHolder

    private fun waitForRows(count: Int) = assertTrue(waitUntil { recycler.childCount == count })

    @Test
    fun startShowsRowsAndBadgeAndOpensTheRowOfThePush() {
        launch(list, trackId = "t2")
        waitForRows(3)
        assertEquals("2", badge)
        assertTrue(OneSignal.isInitialized)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals("Second", row(1).imageLabel.text.toString())
        assertEquals(View.VISIBLE, row(1).expandableLayout.visibility)
        assertEquals(View.GONE, row(0).expandableLayout.visibility)
    }

    @Test
    fun tappingHeaderOpensOneRowMarksItReadAndDropsTheBadge() {
        launch(list, trackId = "t2")
        waitForRows(3)
        row(0).headerLayout.performClick()
        waitUntil { row(0).expandableLayout.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, row(0).expandableLayout.visibility)
        assertEquals(View.GONE, row(1).expandableLayout.visibility)
        assertEquals(View.GONE, row(0).unreadDot.visibility)
        assertEquals("1", badge)

        row(2).headerLayout.performClick()
        waitUntil { row(2).expandableLayout.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, row(2).unreadDot.visibility)
        assertEquals("1", badge)
    }

    @Test
    fun unreadCountCountsEachEntryUntilCleared() {
        val context = RuntimeEnvironment.getApplication()
        val ids = listOf("a", "a", "b")
        assertEquals(3, NotificationReadManager.getUnreadCount(context, ids))
        NotificationReadManager.markAsRead(context, "a")
        assertTrue(NotificationReadManager.isRead(context, "a"))
        assertEquals(1, NotificationReadManager.getUnreadCount(context, ids))
        NotificationReadManager.clearAll(context)
        assertEquals(3, NotificationReadManager.getUnreadCount(context, ids))
    }

    @Test
    fun tappingTheImageOfAnOpenRowShowsThePreviewAndCloseDismissesIt() {
        launch(list, trackId = "t1")
        waitForRows(3)
        row(0).contentImage.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("image_preview") != null }
        val preview = activity.supportFragmentManager.findFragmentByTag("image_preview") as ImagePreviewDialogFragment
        assertEquals("https://updates.example/apk/a.png", preview.requireArguments().getString("url"))
        assertTrue(preview.requireDialog().isShowing)

        val container = preview.requireDialog().findViewById<FrameLayout>(android.R.id.content)
            .getChildAt(0) as FrameLayout
        container.getChildAt(1).performClick()
        assertTrue(waitUntil { activity.supportFragmentManager.findFragmentByTag("image_preview") == null })
    }

    @Test
    fun aListThatIsNotJsonLeavesTheListEmpty() {
        launch("not json")
        settle(requests = 2)
        assertEquals(0, recycler.adapter!!.itemCount)
        assertEquals("0", badge)
        assertFalse(activity.isFinishing)
    }
}
