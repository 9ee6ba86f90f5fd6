/*
 * Listener that a VEXBLEDeviceManager reports to: discovery, link and connection state, signal
 * strength, the lock read, and bytes on the admin and user characteristics. The manager, the
 * device and every byte array are nullable, so implementers must check them before use.
 * VEXBLEControllerTest answers every call with a proxy that returns null.
 */
package com.ixtenex.vexRobotLink

/**
 * Callbacks from VEXBLEDeviceManager, called on the GATT, scan or main thread.
 */
interface VEXBLEDeviceManagerDelegate {
    fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager?, device: vexDevice?)
    fun didUpdateState(deviceMgr: VEXBLEDeviceManager?, state: vexConnectionState?)
    fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager?, rssi: Byte)
    fun didUpdateDataConnected(deviceMgr: VEXBLEDeviceManager?, state: VEX_DataConnectionState)
    fun didUpdateJSConnected(deviceMgr: VEXBLEDeviceManager?, state: VEX_JSConnectionState)
    fun didReadlock(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)
    fun didRXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)
    fun didTXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)
    fun didRXUser(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?)
}
