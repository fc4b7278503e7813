/*
 * Writes info-level logcat lines under one shared tag, each prefixed with a bracketed category
 * such as [auth] so they can be filtered.
 */
package com.quateza.pocket.host

import android.util.Log

/**
 * 宿主原生端日志薄封装：统一 tag，logcat 看 tag "pocket-host" 即可。
 */
object HostLog {
    private const val TAG = "pocket-host"

    fun lifecycle(message: String) = Log.i(TAG, "[lifecycle] $message")
    fun webview(message: String) = Log.i(TAG, "[webview] $message")
    fun jni(message: String) = Log.i(TAG, "[ShieldJNI] $message")
    fun auth(message: String) = Log.i(TAG, "[auth] $message")
}
