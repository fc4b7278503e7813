package com.quateza.pocket.host

import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun HostActivity.menu(slot: Int, item: Int) {
        pills[slot]!!.performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    private fun HostActivity.fill(slot: Int) =
        (pills[slot]!!.background as GradientDrawable).color!!.defaultColor

    @Test
    fun startOpensThePinnedSlot() {
        SlotProfileStore.setPinnedBootSlot(app, 2)
        val activity = launchHost().get()
        assertEquals(2, activity.activeEngineId)
        assertEquals(setOf(2), activity.engines.keys)
        assertEquals(WebViewHost.BUSINESS_ORIGIN, web(activity.engines[2]!!.host.view).lastLoadedUrl)
    }

    @Test
    fun pillTapStartsAndShowsSlotAndNextStartOpensIt() {
        val activity = launchHost().get()
        assertEquals(1, activity.activeEngineId)
        activity.pills[3]!!.performClick()
        assertEquals(3, activity.activeEngineId)
        assertEquals(View.VISIBLE, activity.engines[3]!!.container.visibility)
        assertEquals(View.GONE, activity.engines[1]!!.container.visibility)
        assertEquals(3, launchHost().get().activeEngineId)
    }

    @Test
    fun slotMenuRenamesPinsAndClears() {
        SlotProfileStore.updateGameIdentity(app, 2, "10086", "12", "Alice", 30)
        val activity = launchHost().get()
        assertEquals(2, activity.activeEngineId)

        activity.pills[2]!!.performLongClick()
        assertEquals("S12 · Alice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertFalse(SlotProfileStore.get(app, 2).hasIdentity)
        assertEquals(1, launchHost().get().activeEngineId)

        activity.menu(2, 0)
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(rename).view as EditText).setText("  主号  ")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("主号", activity.pills[2]!!.text.toString())

        activity.menu(3, 1)
        assertEquals("📌3号", activity.pills[3]!!.text.toString())
        assertEquals(3, launchHost().get().activeEngineId)
        activity.menu(3, 1)
        assertEquals("3号", activity.pills[3]!!.text.toString())
        assertEquals(0, SlotProfileStore.getPinnedBootSlot(app))
    }

    @Test
    fun gridTouchFocusesBordersAndRecordsSlot() {
        val activity = launchHost().get()
        activity.gridButton.performClick()
        assertTrue(activity.gridMode)
        assertEquals(setOf(1, 2, 3), activity.engines.keys)
        assertTrue(activity.engines.values.all { it.container.visibility == View.VISIBLE })
        assertEquals(1, activity.focusedGridEngineId)
        val currentFill = activity.fill(1)

        val second = activity.engines[2]!!.container
        val now = SystemClock.uptimeMillis()
        second.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(2, activity.focusedGridEngineId)
        assertEquals(2, activity.activeEngineId)
        assertNotNull(second.foreground)
        assertNull(activity.engines[1]!!.container.foreground)
        assertEquals(currentFill, activity.fill(2))
        assertNotEquals(currentFill, activity.fill(1))
        assertEquals(2, launchHost().get().activeEngineId)

        activity.gridButton.performClick()
        assertFalse(activity.gridMode)
        assertNull(second.foreground)
        assertEquals(View.GONE, activity.engines[1]!!.container.visibility)
    }

    @Test
    fun identityFromPageUpdatesMetaAndPill() {
        val activity = launchHost().get()
        val host = activity.engines[1]!!.host
        host.probeUserSummary()
        val result = """{"u":"10086","s":"12","n":"Alice","l":30,"all":{"2":{"hasLogin":true,"u":"777","s":"5"}}}"""
        web(host.view).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(result))

        val meta = SlotProfileStore.get(app, 1)
        assertEquals(listOf("10086", "12", "Alice", 30), listOf(meta.uid, meta.serverId, meta.userName, meta.level))
        assertEquals("777", SlotProfileStore.get(app, 2).uid)
        activity.pills[1]!!.performLongClick()
        assertEquals("S12 · Alice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun popupOverlayClosesOnBackAndLifecycleReachesEngines() {
        val controller = launchHost()
        val activity = controller.get()
        val host = activity.engines[1]!!.host
        val before = activity.root.childCount
        repeat(2) {
            openPopup(host.view)
            assertEquals(before + 1, activity.root.childCount)
        }

        activity.onBackPressed()
        assertEquals(before, activity.root.childCount)
        assertFalse(host.hasPopup)
        assertFalse(activity.isFinishing)

        controller.pause()
        assertTrue(web(host.view).wasOnPauseCalled())
        controller.resume()
        assertTrue(web(host.view).wasOnResumeCalled())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertTrue(web(host.view).wasDestroyCalled())
    }

    @Test
    fun rendererGoneReplacesAndReloadsEngine() {
        val activity = launchHost().get()
        val old = activity.engines[1]!!
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(web(old.host.view).webViewClient.onRenderProcessGone(old.host.view, detail))
        val fresh = activity.engines[1]!!
        assertNotSame(old, fresh)
        assertTrue(web(old.host.view).wasDestroyCalled())
        assertEquals(WebViewHost.BUSINESS_ORIGIN, web(fresh.host.view).lastLoadedUrl)
        assertEquals(View.VISIBLE, fresh.container.visibility)
    }
}
