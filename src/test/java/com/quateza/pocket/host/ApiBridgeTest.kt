package com.quateza.pocket.host

import ApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** The bridge that WebViewHost registers as AndroidRuntimeBridge, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiBridgeTest {
    private lateinit var api: ApiServer

    @Before
    fun startApi() {
        api = ApiServer.start(0)
        System.setProperty("pocket.api.origins", "http://127.0.0.1:${api.port()}")
    }

    @After
    fun stopApi() {
        System.clearProperty("pocket.api.origins")
        api.stop()
    }

    private fun bridge(): RuntimeBridge {
        val host = launchHost().get().engines[1]!!.host
        return web(host.view).getJavascriptInterface("AndroidRuntimeBridge") as RuntimeBridge
    }

    private fun call(bridge: RuntimeBridge, type: String, payload: JSONObject) =
        JSONObject(bridge.postMessage(JSONObject().put("id", "m1").put("type", type).put("payload", payload).toString()))

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun fetchTopwarAnswersFromFirstLiveOrigin() {
        val expected = mapOf(
            "channel" to "stable", "baseFlavor" to "stable", "distributionTier" to "P",
            "uid" to "u 1", "serverId" to "12",
        )
        val payload = JSONObject().put("uid", "u 1").put("serverId", "12")
        val body = call(bridge(), "fetchTopwar", payload).getJSONObject("body")
        expected.forEach { (key, value) -> assertEquals(value, body.getString(key)) }

        val down = ServerSocket(0).use { it.localPort }
        System.setProperty("pocket.api.origins", "http://127.0.0.1:$down, http://127.0.0.1:${api.port()}")
        val answer = call(bridge(), "fetchTopwar", payload)
        assertTrue(answer.getBoolean("ok"))
        assertEquals("12", answer.getJSONObject("body").getString("serverId"))
    }

    @Test
    fun fetchTopwarWithoutIdentityLeavesItOut() {
        val body = call(bridge(), "fetchTopwar", JSONObject()).getJSONObject("body")
        assertFalse(body.has("uid"))
        assertFalse(body.has("serverId"))
        assertEquals("P", body.getString("distributionTier"))
    }

    @Test
    fun fetchUuuAnswersWhatServerReceived() {
        val payload = JSONObject().put("uid", "uuu-1").put("level", 7)
        val answer = call(bridge(), "fetchUuu", payload)
        assertEquals("m1", answer.getString("id"))
        assertEquals(payload.toString(), answer.getJSONObject("body").getJSONObject("received").toString())
    }

    @Test
    fun runtimeLogAndBadMessages() {
        val bridge = bridge()
        val log = call(bridge, "runtimeLog", JSONObject().put("level", "info").put("message", "hi"))
        assertTrue(log.getBoolean("ok"))
        val unknown = call(bridge, "nope", JSONObject())
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("m1", unknown.getString("id"))
        val garbled = JSONObject(bridge.postMessage("not json"))
        assertFalse(garbled.getBoolean("ok"))
        assertEquals("", garbled.getString("id"))
    }

    @Test
    fun firstMessageWithUidReportsProfileOnce() {
        val uid = "profile-${System.nanoTime()}"
        val bridge = bridge()
        call(bridge, "fetchUuu", JSONObject().put("uid", uid))
        call(bridge, "fetchTopwar", JSONObject().put("uid", uid))
        val mine = { api.profiles.count { JSONObject(it).getString("uid") == uid } }
        waitFor { mine() > 0 }
        Thread.sleep(200)
        assertEquals(1, mine())
    }

    @Test
    fun finishedBusinessPageReportsDecryptFailure() {
        val view = launchHost().get().engines[1]!!.host.view
        web(view).webViewClient.onPageFinished(view, WebViewHost.BUSINESS_ORIGIN + "/")
        waitFor { api.abnormals.isNotEmpty() }
        val report = JSONObject(api.abnormals.single())
        assertEquals("host.l1DecryptFailed", report.getString("code"))
        assertEquals("runtime", report.getString("scope"))
        assertEquals(2, report.getJSONArray("args").length())
    }
}
