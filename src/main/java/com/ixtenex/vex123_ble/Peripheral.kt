/*
 * Broadcasts BLE advertisements carrying one service UUID. The UUID is either a keep-awake UUID
 * picked by product type or a locate UUID built from a device ID and a duration. Each start method
 * stops whatever the shared callback is advertising, then starts the new packet with default
 * settings, so a new request replaces the last one. isAdvertising is changed only by the
 * callback's start result and by stop, and isBroadcasting just reads it.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import android.util.Log
import com.ixtenex.vexRobotLink.vexProductTypes
import java.util.UUID

/**
 * Manages advertising packets for keep alive and locate requests.
 */
class Peripheral constructor(private val bluetoothAdapter: BluetoothAdapter) {
    companion object {
        /** Service UUIDs advertised to keep VEX devices awake.
         */
        val AWAKE_GO_UUID: UUID = java.util.UUID.fromString("B01DFACE-0677-0031-9F48-555555555555")
        val AWAKE_123_UUID: UUID = java.util.UUID.fromString("B01DFACE-0677-0041-9F48-555555555555")
        val AWAKE_CODER_UUID: UUID = java.util.UUID.fromString("B01DFACE-0677-0042-9F48-555555555555")
        val AWAKE_ALL_UUID: UUID = java.util.UUID.fromString("B01DFACE-0677-00FF-9F48-555555555555")

        /**
         * Duration fills the fourth group as hex padded to four digits and the device ID fills the
         * last eight, so duration 10 and ID 0x1234 give B01DFACE-0677-0000-000a-555500001234.
         */
        val LOCATE_UUID_FORMAT = "B01DFACE-0677-0000-%04x-5555%08x"
    }

    /// Stores if the device is sending out advertising packets or not
    private var isAdvertising = false

    /**
     * Starts advertising keep alive messages
     */
    fun startKeepAwake(productType: vexProductTypes = vexProductTypes.Unknown) {
        val dataSettings = AdvertiseSettings.Builder().build();
        var awakeUUidParcel : ParcelUuid = ParcelUuid(AWAKE_GO_UUID);
        // VEX_123_Puck, VEX_Coder and Unknown (the default) each get their own UUID; any other
        // product type keeps the GO UUID.
        if(productType == vexProductTypes.VEX_123_Puck)
        {
            awakeUUidParcel = ParcelUuid(AWAKE_123_UUID);
        }
        else if(productType == vexProductTypes.VEX_Coder)
        {
            awakeUUidParcel = ParcelUuid(AWAKE_CODER_UUID);
        }
        else if(productType == vexProductTypes.Unknown)
        {
            awakeUUidParcel = ParcelUuid(AWAKE_ALL_UUID);
        }
        val packetData = AdvertiseData.Builder()
                .addServiceUuid(awakeUUidParcel)
                .build()
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser


        // The Android advertiser rejects a start whose callback is still advertising, so stopping
        // first is needed to switch packets.
        advertiser.stopAdvertising(advertiseCallback)

        advertiser.startAdvertising(
                dataSettings,   // settings
                packetData,         // packetData
                advertiseCallback)
    }
    /**
     * Starts advertising a locate request for the given device
     */
    fun startLocate(deviceIDVal: UInt, duration: Int) {
        val dataSettings = AdvertiseSettings.Builder().build();

        // toLong gives the formatter a Long for %x and keeps the full unsigned range, so
        // 4294967295u becomes ffffffff.
        var locateUUID = String.format(LOCATE_UUID_FORMAT,duration,deviceIDVal.toLong())
        var uuid= java.util.UUID.fromString(locateUUID);
        var locateUuidParcel : ParcelUuid = ParcelUuid(uuid);

        val packetData = AdvertiseData.Builder()
                .addServiceUuid(locateUuidParcel)
                .build()
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser


        advertiser.stopAdvertising(advertiseCallback)

        advertiser.startAdvertising(
                dataSettings,   // settings
                packetData,         // packetData
                advertiseCallback)
    }

    /**
     * Stops advertising packets
     */
    fun stop() {
        bluetoothAdapter.bluetoothLeAdvertiser.stopAdvertising(advertiseCallback)
        // The flag is cleared here directly because AdvertiseCallback has no stop notification.
        isAdvertising = false
    }

    /**
     * Checks if the device is currently advertising or not
     */
    fun isBroadcasting() : Boolean {
        return isAdvertising
    }

    /**
     * Results arrive asynchronously after startAdvertising returns, so isBroadcasting can still
     * read false just after a start call.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            Log.i("Peripheral","Advertisement started")
            isAdvertising = true
        }

        override fun onStartFailure(errorCode: Int) {
            Log.w("Peripheral", String.format("Advertisement failure (code %d)",errorCode))
            isAdvertising = false
        }
    }
}
