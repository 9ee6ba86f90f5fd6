/*
 * Checks that a launch loads webapp/index.html from the app's assets into the WebView with
 * JavaScript on, registers app.jsI as nativeInterface, and that each device interface the activity
 * keeps is the very instance the application holds, compared with assertSame rather than equality.
 */
package com.rm.vcj

import android.webkit.WebView
import com.rm.vcj.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun launchLoadsThePageAndHandsTheInterfacesToTheApplication() {
        launch()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals("file:///android_asset/webapp/index.html", webView.lastLoadedUrl)
        assertSame(app.jsI, webView.getJavascriptInterface("nativeInterface"))
        assertTrue(activity.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled)
        assertSame(MainActivity.iqBle, app.iq1Interface)
        assertSame(MainActivity.iq2Manager, app.iq2Interface)
        assertSame(MainActivity.go123Manager, app.go123Interface)
        assertSame(MainActivity.expManager, app.expInterface)
        assertSame(MainActivity.v5Manager, app.v5Interface)
    }
}
