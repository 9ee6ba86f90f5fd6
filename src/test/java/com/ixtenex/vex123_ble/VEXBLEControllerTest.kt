/*
 * Runs VEXBLEController end to end on Robolectric. A scan finds one advertised robot, Connect
 * opens a GATT whose only service holds the user RX characteristic, and the test reads back each
 * payload the controller writes there. It checks the six-byte control frame, a button command
 * frame and how button presses fold into the two button bytes. Writes come from timers on the main
 * looper, so the test advances that looper's clock rather than relying on real time alone.
 */
package com.ixtenex.vex123_ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import com.ixtenex.vexRobotLink.Device
import com.ixtenex.vexRobotLink.VEXBLEDeviceManagerDelegate
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** VEXBLEController has no caller in the app; it is driven here over Robolectric's GATT. */
@RunWith(RobolectricTestRunner::class)
class VEXBLEControllerTest {
    /**
     * Each pass lets the main looper's clock run 50 ms so that posted timers fire, and fails once
     * 10 s of real time have passed.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Int varargs let frames be written with hex values above 127 without casting each byte.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun sticksAndButtonsAreSentOnTheTimerWhileConnected() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Grants location plus the Bluetooth connect and scan permissions, and the next lines
        // declare BLE support and turn the adapter on, so none of these checks can stop the scan.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // A 123 robot's advertisement: manufacturer data 77 06, product 0x41.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val adv = bytes(0x02, 0x01, 0x06, 0x0B, 0xFF, 0x77, 0x06, 0x41, 0, 0, 0, 0, 0, 0, 0)
        // The shadow scanner hands this result, with RSSI -50 and timestamp 0, to the next scan.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0))
        // Every delegate callback returns null and is ignored, because the test watches GATT
        // writes, not callbacks.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VEXBLEDeviceManagerDelegate::class.java)) { _, _, _ -> null }
        val controller = VEXBLEController(activity, delegate as VEXBLEDeviceManagerDelegate)
        // Start must report true, and GetDevices must then hold exactly this one robot, or single
        // throws.
        assertTrue(controller.Start("VEX", false, true))
        controller.Connect(controller.GetDevices().single())
        // mGatt is polled rather than read straight after Connect.
        waitFor { controller.mGatt != null }
        val gatt = shadowOf(controller.mGatt)
        // The only service offered on discovery, carrying one writable characteristic, the user RX
        // one, where every frame checked below arrives.
        val service = BluetoothGattService(UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d5"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(Device.RXBrainUserChar,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        gatt.addDiscoverableService(service)
        // IsConnected is asserted right after with no waitFor, so the connection report must be
        // handled before notifyConnection returns.
        gatt.notifyConnection(device.address)
        assertTrue(controller.IsConnected())

        // The first queued write sends the values set after it was queued.
        controller.SetControlControlValues(1u, 2u, 3u, 4u, 5u, 6u)
        controller.SetControlControlValues(9u, 8u, 7u, 6u, 5u, 4u)
        // Runs at most 20 main-looper tasks and stops as soon as a write appears, so the timer has
        // fired once and both value sets were already in place.
        for (i in 1..20) if (gatt.latestWrittenBytes == null) shadowOf(Looper.getMainLooper()).runOneTask()
        // The frame is the six arguments in order, with nothing added.
        assertArrayEquals(bytes(9, 8, 7, 6, 5, 4), gatt.latestWrittenBytes)

        // A button command: its ID, 1 for press, the command word little-endian; a bad number fails.
        assertFalse(controller.AddButtonCommand("WAIT 1500", vexButtonValues.E_UP, true))
        // WAIT 1500 is command word 0x0005DC61, which follows the ID byte 3 and the press flag 1,
        // low byte first, as 61 DC 05 00.
        waitFor { gatt.latestWrittenBytes.contentEquals(bytes(3, 1, 0x61, 0xDC, 0x05, 0)) }
        assertTrue(controller.AddButtonCommand("WAIT -1", vexButtonValues.E_UP, true))

        // Three buttons remain pressed after R_UP is released, yet the expected frame sets only
        // two bits across the two button bytes, so fewer bits are set than buttons pressed.
        controller.SetStickValues(0u, 255u, 127u, 64u)
        controller.SetButtonValue(vexButtonValues.R_UP, true)
        controller.SetButtonValue(vexButtonValues.F_DOWN, true)
        controller.SetButtonValue(vexButtonValues.POWER, true)
        controller.SetButtonValue(vexButtonValues.R_UP, false)
        controller.SetButtonValue(vexButtonValues.SET_DEFAULT, true)
        // Controls are enabled before the wait, so the awaited frame carries the stick and button
        // values set above.
        controller.EnableControls(true)
        waitFor { gatt.latestWrittenBytes.contentEquals(bytes(0, 255, 127, 64, 0x01, 0x04)) }
        // Controls go off before the link is closed, undoing the setup in reverse order.
        controller.EnableControls(false)
        controller.Disconnect()
    }
}
