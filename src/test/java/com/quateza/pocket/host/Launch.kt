package com.quateza.pocket.host

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts the activity that the manifest names as launcher, with the launcher's intent. */
fun launchHost(): ActivityController<HostActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<HostActivity>
    return Robolectric.buildActivity(activity, intent).setup()
}

fun web(view: WebView): ShadowWebView = shadowOf(view)

/** Opens a popup as the page's window.open does, through the main view's onCreateWindow. */
fun openPopup(main: WebView): WebView {
    val transport = main.WebViewTransport()
    val message = Message.obtain(Handler(Looper.getMainLooper()))
    message.obj = transport
    assertTrue(web(main).webChromeClient.onCreateWindow(main, false, true, message))
    return transport.webView!!
}
