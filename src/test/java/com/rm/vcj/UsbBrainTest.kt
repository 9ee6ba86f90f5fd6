/*
 * Tests a brain reached over USB. With the port permitted, a scan reports no Bluetooth devices and
 * a download lands on the brain; without permission the app asks, a run fails until the grant,
 * then download and run succeed; unplugging brings Bluetooth discovery back.
 */
package com.rm.vcj

import com.rm.vcj.host.Brain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import kotlin.random.Random

class UsbBrainTest : BrainTest() {
    @Test
    fun downloadReachesTheBrainOverUsb() {
        brain.plugIn(permitted = true)
        start()
        app.jsI.vexBLEStartScanning("1")
        // A seeded Random gives the same 501 bytes each run, few enough for one of the 512-byte
        // blocks the brain takes.
        val data = Random(5).nextBytes(501)
        download("2", data)
        assertEquals("true, null", awaitPromise("2"))
        assertArrayEquals(data, brain.files["prog.bin"]!!.bytes)
        assertTrue(calls("IQBLEInterface.onVEXBLEDeviceDiscovered").isEmpty())
    }

    @Test
    fun withoutPermissionTheAppAsksAndOpensThePortOnTheGrant() {
        brain.plugIn(permitted = false)
        start()
        app.jsI.vexBLEStartScanning("1")
        waitFor { brain.asked != null }
        app.jsI.vexBLERunProgram("2", "0")
        assertEquals("false, null", awaitPromise("2"))
        brain.grant()
        ShadowLooper.idleMainLooper()
        // The brain keeps this as ___s_00.bin, which is the program the run of slot 0 below is
        // expected to start.
        download("3", Random(6).nextBytes(40), "___s_00")
        assertEquals("true, null", awaitPromise("3"))
        app.jsI.vexBLERunProgram("4", "0")
        assertEquals("true, null", awaitPromise("4"))
        waitFor { brain.running == "___s_00.bin" }
    }

    @Test
    fun detachFallsBackToBluetooth() {
        brain.plugIn(permitted = true)
        start()
        app.jsI.vexBLEStartScanning("1")
        awaitPromise("1")
        assertTrue(calls("IQBLEInterface.onVEXBLEDeviceDiscovered").isEmpty())
        brain.unplug()
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceDiscovered").isNotEmpty() }
    }
}
