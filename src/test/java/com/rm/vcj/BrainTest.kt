/*
 * Sets up the phone for brain tests and drives the page's Bluetooth connection steps. start grants
 * the location and Bluetooth permissions, reports Bluetooth LE present and the adapter on, and has
 * each brain advertise before the app launches, so its scan result is already there when the page
 * scans. reachLock and connect make the page's calls in order, each waiting for the page callback
 * the previous call leads to.
 */
package com.rm.vcj

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.util.Base64
import com.rm.vcj.host.Brain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app on a phone with Bluetooth on and its permissions granted, and a brain nearby. */
@Config(shadows = [Brain.Host::class])
abstract class BrainTest : AppTest() {
    val brain = Brain()

    fun start(vararg brains: Brain = arrayOf(brain)) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        brains.forEach { it.advertise() }
        launch()
    }

    /** Scans and connects as the page does, until the brain shows its lock code. */
    fun reachLock() {
        start()
        app.jsI.vexBLEStartScanning("scan")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceDiscovered").isNotEmpty() }
        // The brain is named by its serial in decimal, so the default 0x12345678 is sent as
        // 305419896.
        app.jsI.vexBLEConnectToBrain("connect", "${brain.serial}")
        waitFor { calls("IQBLEInterface.onVEXBLELockCodeDisplayed").isNotEmpty() }
    }

    /** Then unlocks it, until the page is told it is connected. */
    fun connect() {
        reachLock()
        app.jsI.vexBLESendLockCode("code", "1234")
        waitFor { calls("IQBLEInterface.onVEXBLEDeviceConnect").isNotEmpty() }
    }

    /**
     * The bytes cross as Base64 text and are kept on the brain under the name plus .bin, so
     * prog.bin by default.
     */
    fun download(promiseID: String, data: ByteArray, name: String = "prog") =
        app.jsI.vexBLEDownloadFile(promiseID, name, "bin", Base64.encodeToString(data, Base64.DEFAULT))
}
