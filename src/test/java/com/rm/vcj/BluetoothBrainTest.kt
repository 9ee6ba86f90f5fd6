/*
 * Calls the page's Bluetooth entry points on app.jsI and checks what reaches the page and the
 * brain: scanning and loss, connect and lock-code unlock, downloads with progress, metadata, run
 * and stop, the VM asset, and the IQ2 and V5 interfaces. Each call carries a promise ID string,
 * and awaitPromise returns the page-side data and error pair for it. Brain fields such as files,
 * running and full are read or set directly, to check both sides of each exchange.
 */
package com.rm.vcj

import android.util.Base64
import com.google.gson.Gson
import com.ixtenex.vexRobotLink.vexProductTypes
import com.rm.vcj.host.Brain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import kotlin.random.Random

class BluetoothBrainTest : BrainTest() {
    @Test
    fun findReportsExpBrainsOnlyAndStopLosesThem() {
        // Only one discovery comes back, for the EXP brain, so the V5 brain started beside it is
        // not reported.
        start(Brain("V5 Brain", 77, vexProductTypes.V5_Brain), brain)
        app.jsI.vexBLEStartScanning("1")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceDiscovered").isNotEmpty() }
        app.jsI.vexBLEStopScanning("2")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceLost").isNotEmpty() }
        // The serial 0x12345678 reaches the page as the decimal 305419896, and the lost event
        // repeats it.
        assertEquals(listOf("\"EXP Brain\", \"0.0.0.B0\", 305419896, 96, -60"), calls("IQBLEInterface.onVEXBLEDeviceDiscovered"))
        assertEquals(listOf("305419896"), calls("IQBLEInterface.onVEXBLEDeviceLost"))
    }

    @Test
    fun connectUnlocksWithTheRightCodeOnly() {
        start()
        app.jsI.vexBLEStartScanning("1")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceDiscovered").isNotEmpty() }
        // A wrong ID resolves false with no error text, and only the brain's own serial resolves
        // true.
        app.jsI.vexBLEConnectToBrain("2", "42")
        assertEquals("false, null", awaitPromise("2"))
        app.jsI.vexBLEConnectToBrain("3", "${brain.serial}")
        assertEquals("true, null", awaitPromise("3"))
        // The page is told that the lock code is showing before any code is sent.
        waitFor { calls("IQBLEInterface.onVEXBLELockCodeDisplayed").isNotEmpty() }
        // A wrong code still produces a connect event but no unlock event.
        app.jsI.vexBLESendLockCode("4", "4321")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceConnect").isNotEmpty() }
        assertEquals(listOf<String>(), calls("IQBLEInterface.onVEXBLEDeviceUnlocked"))
        app.jsI.vexBLESendLockCode("5", "1234")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceConnect").size > 1 }
        assertTrue(calls("IQBLEInterface.onVEXBLEDeviceUnlocked").isNotEmpty())
        // Two connect events arrive, the first after the wrong code and the second after the right
        // one, and only their last field differs.
        assertEquals(listOf("\"EXP Brain\", 305419896, \"1.2.3.B4\", true", "\"EXP Brain\", 305419896, \"1.2.3.B4\", false"),
            calls("IQBLEInterface.onVEXBLEDeviceConnect"))
        // 0x12345678 folds to 0x444C: 4, 0x44 % 10, 0x444 % 10, 0x444C % 10.
        assertArrayEquals(byteArrayOf(4, 8, 2, 4), app.expInterface.brainManager.GenerateDeviceKey())
        // Disconnecting must end with a disconnect event on the page.
        app.jsI.vexBLEDisconnectFromBrain("6")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceDisconnect").isNotEmpty() }
    }

    @Test
    fun lockCodesSentBackToBackEachReachTheBrain() {
        reachLock()
        // The second is queued before the first is written; the first must still send 1234.
        app.jsI.vexBLESendLockCode("1", "1234")
        app.jsI.vexBLESendLockCode("2", "4321")
        // Unlock can only appear if the first code's bytes were fixed when it was queued and not
        // overwritten by 4321.
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceUnlocked").isNotEmpty() }
    }

    @Test
    fun withNoLinkADownloadIsFalseAndTheListingStillAnswers() {
        start()
        // A download with no link resolves false rather than giving an error text.
        download("1", Random(5).nextBytes(10))
        assertEquals("false, null", awaitPromise("1"))
        app.expInterface.brainManager.GetFileList()
        waitFor { ShadowLog.getLogsForTag("VEXcode").any { it.msg.endsWith("didReadDirectory") } }
    }

    @Test
    fun downloadKeepsExactlyTheBytesSent() {
        connect()
        // Two sizes, one a multiple of 16 and one not, show how a short last piece is handled.
        val aligned = Random(1).nextBytes(448)
        val odd = Random(2).nextBytes(501)
        download("1", aligned, "a")
        assertEquals("true, null", awaitPromise("1"))
        download("2", odd, "b")
        assertEquals("true, null", awaitPromise("2"))
        // The stored bytes match exactly, so the last piece is neither padded nor cut.
        assertArrayEquals(aligned, brain.files["a.bin"]!!.bytes)
        assertArrayEquals(odd, brain.files["b.bin"]!!.bytes)
        val progress = { calls("IQBLEInterface.onVEXBLEDownloadProgressUpdate").map { it.substringBefore(",").toDouble() } }
        // Both 1.0 reports are awaited before the whole list is compared.
        waitFor { progress().count { it == 1.0 } == 2 }
        // Each file ends with 0.99 and then 1.0. The other values equal 224 or 448 bytes over the
        // file size cut to two places, so 224/501 = 0.447 gives 0.44 and 448/501 = 0.894 gives
        // 0.89.
        assertEquals(listOf(0.5, 0.99, 1.0, 0.44, 0.89, 0.99, 1.0), progress())
    }

    @Test
    fun rawDownloadSendsTheLinkFileAndARefusedFileIsFalse() {
        connect()
        val data = Random(3).nextBytes(30)
        app.jsI.vexBLEDownloadFileRaw("1", Base64.encodeToString(data, Base64.DEFAULT), "lib", "bin", 0, 0x07800000, 1, "base.bin", 1, 1, 2)
        assertEquals("true, null", awaitPromise("1"))
        // The file is stored as name plus extension, lib.bin, and keeps the link name and load
        // address given in the call.
        val kept = brain.files["lib.bin"]!!
        assertArrayEquals(data, kept.bytes)
        assertEquals("base.bin", kept.link)
        assertEquals(0x07800000, kept.address)
        // A full brain refuses the file, so the promise resolves false and nothing is stored.
        brain.full = true
        download("2", data, "full")
        assertEquals("false, null", awaitPromise("2"))
        // An empty file also resolves false, which leaves only lib.bin.
        download("3", ByteArray(0), "empty")
        assertEquals("false, null", awaitPromise("3"))
        assertEquals(setOf("lib.bin"), brain.files.keys)
    }

    @Test
    fun metadataOfAKeptFileAndOfAnUnknownOne() {
        connect()
        download("1", Random(4).nextBytes(301))
        assertEquals("true, null", awaitPromise("1"))
        app.jsI.vexBLEGetFileMetadata("2", "prog.bin", 1)
        val kept = brain.files["prog.bin"]!!
        // The promise text is the JSON data followed by ", null"; dropping that suffix leaves the
        // object. Gson reads numbers as doubles, so the size is 301.0 and the CRC compares as its
        // unsigned value.
        val metadata = Gson().fromJson(awaitPromise("2").removeSuffix(", null"), Map::class.java)
        assertEquals(listOf(301.0, kept.crc.toUInt().toDouble()), listOf(metadata["size"], metadata["fileCRC"]))
        app.jsI.vexBLEGetFileMetadata("3", "none.bin", 1)
        // An unknown file gives null data and a fixed error text.
        assertEquals("null, \"unable to get metadata\"", awaitPromise("3"))
    }

    @Test
    fun runLoadsTheSlotsProgramAndStopStopsIt() {
        connect()
        // Running slot 1 loads this file, as the wait on brain.running shows.
        download("0", Random(6).nextBytes(40), "___s_01")
        assertEquals("true, null", awaitPromise("0"))
        app.jsI.vexBLERunProgram("1", "1")
        assertEquals("true, null", awaitPromise("1"))
        waitFor { brain.running == "___s_01.bin" }
        // Only one admin message may be pending: stop waits until the app has the run's reply.
        waitFor { ShadowLog.getLogsForTag("VEXcode").any { it.msg.endsWith("didReceiveCommand") } }
        app.jsI.vexBLEStopProgram("2")
        waitFor { brain.running == null }
    }

    @Test
    fun vmFileIsTheAssetInBase64() {
        // The VM comes from the app's assets, so reading the same asset here gives the expected
        // bytes.
        launch()
        app.jsI.vexBLEReadVMFile("1", "exp")
        val vm = activity.assets.open("webapp/resources/exp/vm/python_vm.bin").readBytes()
        // Expected text is the Base64 string as Gson writes it, so the line breaks from
        // Base64.DEFAULT appear as \n escapes.
        assertEquals(Gson().toJson(Base64.encodeToString(vm, Base64.DEFAULT)) + ", null", awaitPromise("1"))
        // An unknown target gives null data and an error text.
        app.jsI.vexBLEReadVMFile("2", "none")
        assertEquals("null, \"Unable to read VM file\"", awaitPromise("2"))
    }

    @Test
    fun iq2AndV5InterfacesFindTheirBrains() {
        // Both interfaces scan at once and each reports its own brain; the two may arrive in
        // either order, so the results are compared as a set.
        start(Brain("IQ2 Brain", 99, vexProductTypes.IQ2_Brain), Brain("V5 Brain", 77, vexProductTypes.V5_Brain))
        app.iq2Interface.startScanning()
        app.v5Interface.startScanning()
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceDiscovered").size == 2 }
        assertEquals(setOf("\"IQ2 Brain\", \"0.0.0.B0\", 99, 32, -60", "\"V5 Brain\", \"1.2.3.B4\", 77, 16, -60"),
            calls("IQBLEInterface.onVEXBLEDeviceDiscovered").toSet())
    }
}
