package com.quateza.pocket.host

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewHostTest {
    private val activity = launchHost().get()
    private val host = activity.engines[1]!!.host
    private val main = host.view

    private fun callPopupBridge(popup: WebView, method: String, raw: String) {
        val bridge = web(popup).getJavascriptInterface("AndroidPopupBridge")
        bridge.javaClass.getMethod(method, String::class.java).also { it.isAccessible = true }.invoke(bridge, raw)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the script the main view was handed, as its page would, and returns the event's data. */
    private fun dispatchedData(): String {
        val cx = Context.enter()
        try {
            val scope = cx.initStandardObjects()
            cx.evaluateString(scope, """
                var window = { dispatchEvent: function (e) { this.data = JSON.stringify(e.data); } };
                function MessageEvent(type, init) { this.data = init.data; }
            """, "page", 1, null)
            cx.evaluateString(scope, web(main).lastEvaluatedJavascript, "host", 1, null)
            return cx.evaluateString(scope, "String(window.data)", "read", 1, null).toString()
        } finally {
            Context.exit()
        }
    }

    @Test
    fun mainViewCancelsUrlsOffTheAllowlist() {
        val client = web(main).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(main, "https://evil.example/x"))
        assertTrue(client.shouldOverrideUrlLoading(main, "http://warh5.rivergame.net/"))
        assertFalse(client.shouldOverrideUrlLoading(main, "https://s1.warh5.rivergame.net/game"))
        assertFalse(client.shouldOverrideUrlLoading(main, "https://knight-platform.rivergame.net/invoice/1"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun popupHandsBlockedHttpsLinksToTheSystem() {
        val popup = openPopup(main)
        val client = web(popup).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(popup, "http://evil.example/x"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(popup, "https://evil.example/pay"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://evil.example/pay"), intent.data)
        assertFalse(client.shouldOverrideUrlLoading(popup, "https://graph.qq.com/oauth"))
    }

    @Test
    fun invoiceOrdersSyncOnlyFromInvoicePage() {
        val popup = openPopup(main)
        val orders = JSONArray().put(JSONObject().put("id", "o1").put("price", 6))
        val raw = JSONObject().put("uid", "T1").put("profile", JSONObject().put("uid", "P1")).put("orders", orders)
        popup.loadUrl("https://knight-platform.rivergame.net/other")
        callPopupBridge(popup, "syncInvoiceOrders", raw.toString())
        assertNull(web(main).lastEvaluatedJavascript)

        popup.loadUrl("https://knight-platform.rivergame.net/invoice/list")
        callPopupBridge(popup, "syncInvoiceOrders", JSONObject(raw.toString()).put("orders", JSONArray()).toString())
        assertNull(web(main).lastEvaluatedJavascript)
        callPopupBridge(popup, "syncInvoiceOrders", raw.toString())
        val data = JSONObject(dispatchedData())
        assertEquals("POCKET_VIP_ORDERS_IMPORT", data.getString("type"))
        assertEquals("P1", data.getString("uid"))
        assertEquals("o1", data.getJSONArray("orders").getJSONObject(0).getString("id"))
        raw.put("profile", JSONObject())
        callPopupBridge(popup, "syncInvoiceOrders", raw.toString())
        assertEquals("T1", JSONObject(dispatchedData()).getString("uid"))
    }

    @Test
    fun openerMessageReachesMainPageThenPopupClosesAndGameReloads() {
        val popup = openPopup(main)
        popup.loadUrl("https://graph.qq.com/oauth2.0/authorize")
        val raw = JSONObject().put("t", "it's\nfine \\ ok").toString()
        callPopupBridge(popup, "postOpenerMessage", raw)
        callPopupBridge(popup, "postOpenerMessage", raw)
        assertEquals("it's\nfine \\ ok", JSONObject(dispatchedData()).getString("t"))
        assertTrue(host.hasPopup)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(host.hasPopup)
        assertEquals(1, web(main).reloadInvocations)
    }

    @Test
    fun openerMessageFromAnotherOriginIsDropped() {
        val popup = openPopup(main)
        popup.loadUrl("https://kdqb.aihelpcn.net/faq")
        callPopupBridge(popup, "postOpenerMessage", "{}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(web(main).lastEvaluatedJavascript)
        assertEquals(0, web(main).reloadInvocations)
    }

    @Test
    fun openerTimerLeavesANewerPopupOpen() {
        val older = openPopup(main)
        older.loadUrl(WebViewHost.BUSINESS_ORIGIN + "/login/done")
        callPopupBridge(older, "postOpenerMessage", "{}")
        openPopup(main)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(host.hasPopup)
        assertEquals(1, web(main).reloadInvocations)
    }
}
