/*
 * Base for app-level tests. PageRecorder shadows WebView to record each script passed to
 * evaluateJavascript, and AppTest launches MainActivity and reads the page's side of every
 * exchange from those scripts. calls pulls out the argument text of each webapp call, and promise
 * picks the resolveNativePromise call for one ID, so tests assert on the exact text the page would
 * run. launch must come first, because activity, app and page all go through controller.
 */
package com.rm.vcj

import android.webkit.ValueCallback
import android.webkit.WebView
import com.rm.vcj.ui.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app asks the page to run, in order. */
@Implements(WebView::class)
class PageRecorder : ShadowWebView() {
    /**
     * Copy-on-write, so the test thread can read the list while it grows without a
     * ConcurrentModificationException.
     */
    val scripts: MutableList<String> = CopyOnWriteArrayList()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // Still passes the script to the normal shadow, so any callback behaves as before.
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity as Android starts it, with the page replaced by what the app sends it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageRecorder::class])
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: VCAApplication get() = activity.application as VCAApplication
    /**
     * The shadow of the activity's WebView, valid only after launch.
     */
    val page: PageRecorder get() = Shadow.extract(activity.findViewById<WebView>(R.id.webView))

    fun launch(): MainActivity {
        // setup drives create, start and resume, as Android does when it opens the activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Runs the main looper, its clock and the app's own threads until done holds (10 s at most). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // done is checked only after each advance, so even a condition that already holds
            // costs one 50 ms step.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return
            // The failure message lists every script the page got, to show how far the exchange
            // went.
            check(System.currentTimeMillis() < end) { "timed out; the page got ${page.scripts}" }
            Thread.sleep(5)
        }
    }

    /** The argument lists of each call the page got to webapp.<target>, e.g. "IQBLEInterface.onVEXBLEDeviceLost". */
    fun calls(target: String): List<String> {
        // Regex.escape keeps the dots in target literal, and the greedy group runs to the last
        // ");" in a script. For example, webapp.IQBLEInterface.onVEXBLEDeviceLost(305419896);
        // gives 305419896, one match per script.
        val call = Regex("webapp\\.${Regex.escape(target)}\\((.*)\\);")
        return page.scripts.mapNotNull { call.find(it)?.groupValues?.get(1) }
    }

    /** "data, error" as the page got them for promiseID, or null while it is pending. */
    fun promise(id: String): String? =
        calls("nativeInterface.resolveNativePromise").firstOrNull { it.startsWith("\"$id\", ") }?.removePrefix("\"$id\", ")

    /**
     * Returns the first answer for id. The !! cannot fail, because scripts only grow and waitFor
     * returns only after promise was non-null.
     */
    fun awaitPromise(id: String): String {
        waitFor { promise(id) != null }
        return promise(id)!!
    }
}
