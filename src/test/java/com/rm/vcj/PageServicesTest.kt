/*
 * Tests the page's calls that reach Android rather than a robot: sharing a PDF or text through a
 * chooser, a modal alert, analytics events, keeping the screen on, and questions about the device.
 * Each test calls the bridge on app.jsI, then checks both the promise the page gets and the
 * Android side of the call: the file written, the intent started, the dialog shown, the event
 * logged or the window flag.
 */
package com.rm.vcj

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.WindowManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.rm.vcj.webapp.wakeLock
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PageServicesTest : AppTest() {
    @Before
    fun start() {
        launch()
    }

    /** The intent the chooser the app just started offers. */
    private fun shared(): Intent {
        // Takes the started chooser off the queue and returns the intent inside it, which holds
        // what is shared.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun aPdfIsSavedUnderExtAndSharedThroughTheFileProvider() {
        // The PDF arrives as a data URL; the bytes encoded after its comma are what must land in
        // ext/Robot.pdf, named from the title and extension given.
        val pdf = "%PDF-1.4 robot".toByteArray()
        app.jsI.sharePDF("pdf", "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), "Robot", "pdf")
        awaitPromise("pdf")
        val intent = shared()
        assertArrayEquals(pdf, File(activity.getExternalFilesDir(null), "ext/Robot.pdf").readBytes())
        // The stream goes out through the FileProvider authority com.rm.vcj.provider, and read
        // permission is the intent's only flag, so the receiving app may read the file but not
        // write it.
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("content://com.rm.vcj.provider/ext/Robot.pdf"), intent.getParcelableExtra(Intent.EXTRA_STREAM))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun textIsSharedDecodedFromUtf16() {
        // The text comes as Base64 of UTF-16LE bytes, the same form readFile answers with, and is
        // shared decoded as EXTRA_TEXT.
        app.jsI.shareTXT("txt", Base64.encodeToString("when started".toByteArray(Charsets.UTF_16LE), Base64.DEFAULT), "Notes", "txt")
        awaitPromise("txt")
        assertEquals("when started", shared().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anAlertResolvesOnlyOnceDismissed() {
        app.jsI.displayAlert("alert", "Title", "Message")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // No resolution while the dialog shows, so the page waits on the alert; dismissing it
        // resolves with an empty object.
        assertNull(promise("alert"))
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals("{}, null", awaitPromise("alert"))
    }

    @Test
    fun analyticsEventsGetTheirJsonAsABundle() {
        val events = FirebaseAnalytics.getInstance(activity).events
        // Each JSON value keeps its type in the Bundle: a String, 2 as an Int, 0.5 as a Double and
        // true as a Boolean.
        app.jsI.logGAEvent("event", "screen_view", "{\"screen\":\"home\",\"count\":2,\"ratio\":0.5,\"first\":true}")
        assertEquals("{}, null", awaitPromise("event"))
        val (name, params) = events.last()
        assertEquals("screen_view", name)
        assertEquals("home", params!!.getString("screen"))
        assertEquals(2, params.getInt("count"))
        assertEquals(0.5, params.getDouble("ratio"), 0.0)
        assertTrue(params.getBoolean("first"))

        val logged = events.size
        // Malformed JSON resolves with null and then an error text, and the unchanged count shows
        // no event was logged.
        app.jsI.logGAEvent("bad", "screen_view", "{screen")
        assertTrue(awaitPromise("bad").startsWith("null, \""))
        assertEquals(logged, events.size)
    }

    @Test
    fun sleepIsDisabledAndEnabledAgain() {
        val keepScreenOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        app.jsI.DisableSleep("disable")
        awaitPromise("disable")
        assertTrue(keepScreenOn())
        app.jsI.EnableSleep("enable")
        awaitPromise("enable")
        assertEquals(false, keepScreenOn())
        // A wake lock is held only while its task runs, even one that fails.
        assertThrows(IllegalStateException::class.java) { app.jsI.wakeLock { check(!keepScreenOn()) } }
        // check(!keepScreenOn()) threw, so the flag was on while the task ran; this check shows it
        // was cleared again after the failure, and the exception still reached the caller.
        assertEquals(false, keepScreenOn())
    }

    @Test
    fun deviceQuestionsAreAnswered() {
        app.jsI.printNativeConsole("console", "hello")
        app.jsI.getDeviceInformation("device")
        app.jsI.isAndroid11AndUp("eleven")
        app.jsI.getAndroidVersion("version")
        assertEquals("{}, null", awaitPromise("console"))
        // The tests expect SDK level 35, which is later than Android 11's level 30, hence true for
        // isAndroid11AndUp.
        assertTrue(awaitPromise("device").contains("\"androidVersion\":35"))
        assertEquals("true, null", awaitPromise("eleven"))
        assertEquals("35, null", awaitPromise("version"))
    }
}
