/*
 * Host stand-in: Android itself is not here, so Robolectric starts the app as Android's launcher
 * would. It takes the launcher activity from the app's manifest, runs it through create, start
 * and resume, and prints the page it loaded and the bridge it added. Run with -Dtest=Start.
 */
package com.rm.vcj.host

import android.app.Activity
import android.webkit.WebView
import com.rm.vcj.R
import com.rm.vcj.VCAApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication() as VCAApplication
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val bridge = context.jsI
        println("Started ${activity.javaClass.name}")
        // Robolectric's WebView only records the URL it was asked to load, and fetches and renders
        // nothing, unlike a device.
        println("Page loaded: ${webView.lastLoadedUrl}")
        println("Bridge added: ${bridge.interfaceName} -> ${webView.getJavascriptInterface(bridge.interfaceName)?.javaClass?.name}")
    }
}
