/*
 * Holds device details with zeroed defaults and decodes the status word. Bits 0 and 1 give a
 * connection count from 0 to 3, and bit 2 flags an update in progress.
 */
package com.ixtenex.vex123_ble

import com.ixtenex.vexRobotLink.vexProductTypes

class vexDeviceInfo {
    var name = ""

    var productType: vexProductTypes = vexProductTypes.Unknown
    var productTypeString = ""
    var bootVersion: VEXFirmwareVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)

    var appVersion: VEXFirmwareVersion = VEXFirmwareVersion(0u, 0u, 0u, 0u)
    var deviceID = UByteArray(4)
    var deviceStatus: UShort = 0u
    var deviceMode: vexDeviceMode = vexDeviceMode.Unknown

    fun DeviceIDValue(): UInt = PuckUtils.byteToUInt32(deviceID)

    // The low two status bits hold the connection count
    fun DeviceConnectionCount(): Int = (deviceStatus and 3u).toInt()
    /**
     * A status of 6 gives a connection count of 2 and true here.
     */
    fun DeviceUpdateInProg(): Boolean = (deviceStatus and 4u) != 0.toUShort()
}
