/*
 * Exposes a JavaScript-callable endpoint that takes a JSON message, dispatches it by type and
 * always answers with a JSON envelope string. Messages either go to an HTTP API or are written to
 * the host log. Both fetch types first record the payload uid. The topwar path asks ShieldNative
 * to resolve the identity and build the query, and falls back to payload values and a locally
 * built query when it cannot. Every network call tries each origin in order and returns the first
 * success, and onSlotIdentity hands the owner the uid and server for this engineId.
 */
package com.quateza.pocket.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class RuntimeBridge(
    private val context: Context,
    private val engineId: Int = 1,
    var onSlotIdentity: ((Int, String, String) -> Unit)? = null
) {
    private val main = Handler(Looper.getMainLooper())
    // The system property pocket.api.origins (comma-separated) replaces the given origins.
    private val origins = System.getProperty("pocket.api.origins")
        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
        ?: listOf("https://api.service-one.example", "https://api2.service-one.example")
    private val defaultChannel = "stable"
    private val defaultBaseFlavor = "stable"

    @JavascriptInterface
    fun postMessage(raw: String): String {
        return try {
            val message = JSONObject(raw)
            val id = message.optString("id")
            val type = message.optString("type")
            // A missing or non-object payload becomes empty, so the handlers read blank strings
            // rather than failing.
            val payload = message.optJSONObject("payload") ?: JSONObject()

            val body = when (type) {
                "fetchUuu" -> {
                    // Identity capture runs before the request, so the uid is recorded even when
                    // the fetch then fails.
                    captureIdentity(payload)
                    requestUuu(payload)
                }
                "fetchTopwar" -> {
                    captureIdentity(payload)
                    requestTopwar(payload)
                }
                "runtimeLog" -> {
                    // L1 运行时日志转入原生日志（级别内联），不输出 detail。
                    val level = payload.optString("level")
                    val stage = payload.optString("stage")
                    val msg = payload.optString("message")
                    HostLog.webview("[acc=$engineId] L1[$level] stage=$stage msg=$msg")
                    JSONObject().put("ok", true)
                }
                else -> throw IllegalArgumentException("unsupported bridge type: $type")
            }
            JSONObject().put("id", id).put("ok", true).put("body", body).toString()
        } catch (error: Exception) {
            // Raw is parsed again to echo the id; if raw itself is not valid JSON the id is "".
            val id = runCatching { JSONObject(raw).optString("id") }.getOrDefault("")
            JSONObject()
                .put("id", id)
                .put("ok", false)
                .put("error", JSONObject().put("code", error.javaClass.simpleName).put("message", error.message ?: "bridge error"))
                .toString()
        }
    }

    /**
     * Swallows all exceptions so a recording failure never blocks the request that follows.
     */
    private fun captureIdentity(payload: JSONObject) {
        try {
            val uid = payload.optString("uid")
            if (uid.isNotBlank()) DeviceProfile.record(uid, context)
        } catch (error: Exception) {
            HostLog.auth("captureIdentity failed: ${error.message}")
        }
    }

    private fun requestTopwar(payload: JSONObject): JSONObject {
        val live = payload.optJSONArray("live")?.toString() ?: "[]"
        val stored = payload.optJSONArray("storedRaw")?.toString() ?: "[]"
        // Any failure here, whether a native throw or a non-JSON result, leaves resolvedJson null,
        // and the payload's values are used instead.
        val resolved = runCatching { ShieldNative.resolveUid(live, stored) }.getOrNull()
        val resolvedJson = resolved?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Each field falls back to the payload on its own; native {"uid":"42"} with payload
        // serverId "s3" gives uid 42 and serverId s3.
        val uid = resolvedJson?.optString("uid")?.takeIf { it.isNotEmpty() } ?: payload.optString("uid")
        val serverId = resolvedJson?.optString("serverId")?.takeIf { it.isNotEmpty() } ?: payload.optString("serverId")
        if (uid.isNotBlank() || serverId.isNotBlank()) {
            runCatching { onSlotIdentity?.invoke(engineId, uid, serverId) }
        }
        val channel = payload.optString("channel").ifBlank { defaultChannel }
        val baseFlavor = payload.optString("baseFlavor").ifBlank { defaultBaseFlavor }
        val tier = payload.optString("distributionTier").ifBlank { "P" }
        val input = JSONObject()
            .put("channel", channel)
            .put("baseFlavor", baseFlavor)
            .put("tier", tier)
            .put("uid", uid)
            .put("serverId", serverId)
        // If the native builder throws, the local query always carries channel, baseFlavor and
        // distributionTier, and adds uid and serverId only when they are non-blank; defaults with
        // uid 42 give channel=stable&baseFlavor=stable&distributionTier=P&uid=42.
        val query = runCatching { ShieldNative.packageQuery(input.toString()) }.getOrNull()
            ?: "channel=${channel.urlEncode()}&baseFlavor=${baseFlavor.urlEncode()}&distributionTier=${tier.urlEncode()}" +
                (if (uid.isBlank()) "" else "&uid=${uid.urlEncode()}") +
                (if (serverId.isBlank()) "" else "&serverId=${serverId.urlEncode()}")
        val response = getJson("/api/client/topwar.js?$query")
        // 原生层解析出 uid/serverId 时，把它们回填到返回值的 resolvedUid / resolvedServerId 字段。
        if (resolvedJson != null && response.optString("ok") == "true") {
            if (resolvedJson.optString("uid").isNotEmpty()) response.put("resolvedUid", uid)
            if (resolvedJson.optString("serverId").isNotEmpty()) response.put("resolvedServerId", serverId)
        }
        return response
    }

    /**
     * Copies each top-level payload key shallowly, uid included, into the POST body.
     */
    private fun requestUuu(payload: JSONObject): JSONObject {
        val body = JSONObject()
        val keys = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            body.put(key, payload.get(key))
        }
        return postJson("/api/client/uuu", body)
    }

    /**
     * Returns the first origin's successful response; if every origin fails, the last error is
     * rethrown.
     */
    private fun getJson(path: String): JSONObject {
        var lastError: Exception? = null
        for (origin in origins) {
            try {
                return http("$origin$path", "GET", null)
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw lastError ?: IllegalStateException("request failed")
    }

    /**
     * Any exception triggers the next origin, including non-2xx responses and unparsable bodies,
     * so one POST can reach more than one origin.
     */
    internal fun postJson(path: String, body: JSONObject): JSONObject {
        var lastError: Exception? = null
        for (origin in origins) {
            try {
                return http("$origin$path", "POST", body.toString())
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw lastError ?: IllegalStateException("request failed")
    }

    /**
     * Uses an 8 s connect timeout and a 12 s read timeout. The body is sent as UTF-8 JSON only
     * when it is non-null, which makes POST the only method that writes output.
     */
    private fun http(url: String, method: String, body: String?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
        }
        // Reading responseCode performs the request; on non-2xx the error stream is read, and a
        // null stream gives "".
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("HTTP ${connection.responseCode}: $text")
        }
        // A 2xx body must be a JSON object, or the JSONObject constructor throws.
        return JSONObject(text)
    }

    /**
     * Uses form encoding, so a space becomes "+".
     */
    private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
}
