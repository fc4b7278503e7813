package com.quateza.pocket.host

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号资料与异常上报；与 RuntimeBridge 共用同一组 API 源与请求路径，全部源失败或非 2xx 时抛出。
 */
class AuthClient(context: Context) {
    private val api = RuntimeBridge(context)

    fun reportProfile(uid: String) {
        api.postJson("/api/client/profile", JSONObject().put("uid", uid))
    }

    fun reportAbnormal(code: String, args: List<String>, scope: String) {
        api.postJson(
            "/api/client/abnormal",
            JSONObject().put("code", code).put("args", JSONArray(args)).put("scope", scope)
        )
    }
}
