package com.ixtenex.vexRobotLink

/**
 * Callbacks from VEXUSBDeviceManager. didReadAdmin may run on its reader thread, and
 * didUpdateState fires only on changes.
 */
interface VEXUSBDeviceManagerDelegate {
    /**
     * Implement for reading data from admin channel
     */
    fun didReadAdmin(deviceMgr: VEXUSBDeviceManager, data: UByteArray)

    /**
     * Implement for reading data from user channel
     */
    fun didReadUser(deviceMgr: VEXUSBDeviceManager, data: UByteArray)

    /**
     * Implement for observing changes in the usb connection state
     */
    fun didUpdateState(deviceMgr: VEXUSBDeviceManager, state: usbConnectionState)
}
