package com.quateza.pocket.host

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The app's start under Robolectric (the README's start command, not part of the test suite):
 * launches HostActivity as the launcher does and prints the host log. Robolectric's WebView has no
 * renderer, so the active slot's page is then reported finished as a renderer would report it,
 * which runs the runtime injection and its report to the API set by pocket.api.origins.
 */
@RunWith(RobolectricTestRunner::class)
class HostStart {
    @Test
    fun start() {
        val activity = launchHost().get()
        val view = activity.engines[activity.activeEngineId]!!.host.view
        web(view).webViewClient.onPageFinished(view, WebViewHost.BUSINESS_ORIGIN + "/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(3000)
        ShadowLog.getLogsForTag("pocket-host").forEach { println("I/pocket-host: ${it.msg}") }
    }
}
