package com.quateza.pocket.host

import android.webkit.WebView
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
