/*
 * Tests how the IQ1 interface asks for Bluetooth and starts or stops LE advertising across
 * activity lifecycle steps, advancing Robolectric's main looper by hand. Bluetooth starts off
 * unless a test turns it on, and noLeWhileOff keeps LE unavailable while it is off. The count of
 * advertisement requests made on the shadow advertiser tells a fresh start on resume apart from
 * advertising that is still running.
 */
package com.rm.vcj

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class IQ1Test : AppTest() {
    private val adapter get() = shadowOf(BluetoothAdapter.getDefaultAdapter())
    private val advertisements get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser).advertisementRequestCount

    /**
     * Moves the main looper's clock on by ms and runs whatever falls due, which is how delayed
     * work in the app gets to run.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Bluetooth off means LE off too; Robolectric otherwise keeps LE on while it is off. */
    @Before
    fun noLeWhileOff() = adapter.setBleScanAlwaysAvailable(false)

    @Test
    fun resumeAsksForBluetoothOnceAndTheRetryAfter101RunsInit() {
        launch()
        val iq1 = app.iq1Interface
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, asked.requestCode)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.action)
        // While the request is on screen a resume does not ask again.
        controller.pause().resume()
        idle(300)
        // The first request was already taken off the queue above, so null here means no second
        // request was started.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())

        // The result alone, with no resume after it, has to bring init back.
        adapter.setEnabled(true)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        idle(1000)
        iq1.startAdvertising()
        waitFor { iq1.isAdvertising }
    }

    @Test
    fun advertisingAStopClosedStartsAgainOnTheNextResumeOnly() {
        adapter.setEnabled(true)
        launch()
        val iq1 = app.iq1Interface
        idle(300)
        controller.pause().stop().restart().resume()
        idle(300)
        assertEquals(0, advertisements)

        iq1.startAdvertising()
        waitFor { iq1.isAdvertising }
        controller.pause().stop()
        assertFalse(iq1.isAdvertising)
        assertEquals(0, advertisements)
        controller.restart().resume()
        waitFor { iq1.isAdvertising }
        // The count stayed 0 through the stop and went to 1 on the resume, so the resume made
        // exactly one new start request.
        assertEquals(1, advertisements)
        // A resume after a plain pause starts nothing again, so no ALREADY_STARTED failure follows.
        controller.pause().resume()
        idle(300)
        assertTrue(iq1.isAdvertising)
        assertEquals(emptyList<String>(), calls("IQBLEInterface.onIQBLEAdvertisingError"))
    }

    @Test
    fun bluetoothOffAtTheResumeAfterAStopAsksForItInsteadOfStarting() {
        adapter.setEnabled(true)
        launch()
        val iq1 = app.iq1Interface
        idle(300)
        iq1.startAdvertising()
        waitFor { iq1.isAdvertising }
        controller.pause().stop()
        adapter.setEnabled(false)
        controller.restart().resume()
        idle(300)
        // Another request with code 101: with Bluetooth off, the resume asks for it and
        // advertising stays off.
        assertEquals(101, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertFalse(iq1.isAdvertising)
    }

    @Test
    fun aStartFailureReachesThePage() {
        adapter.setEnabled(true)
        // The expected error code 1 is AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE; a name
        // of 42 characters alone is more than the 31 bytes a legacy advertisement holds.
        BluetoothAdapter.getDefaultAdapter().name = "a phone name too long for an advertisement"
        launch()
        idle(300)
        app.iq1Interface.startAdvertising()
        waitFor { calls("IQBLEInterface.onIQBLEAdvertisingError").isNotEmpty() }
        assertEquals(listOf("1, false"), calls("IQBLEInterface.onIQBLEAdvertisingError"))
        assertFalse(app.iq1Interface.isAdvertising)
    }
}
