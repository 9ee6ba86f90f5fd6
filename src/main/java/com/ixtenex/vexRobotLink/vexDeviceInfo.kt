/*
 * Carries the identity, firmware version and status fields for one device. Numeric fields start at
 * zero, DeviceID starts as four zero bytes and Name as an empty string, until a caller assigns
 * them.
 */
package com.ixtenex.vexRobotLink

import java.io.Serializable

class vexDeviceInfo : Serializable {
    //Properties
    var ActiveProgram: UByte = 0u
    var BatteryLevel: UByte = 0u
    var DeviceID: UByteArray = ubyteArrayOf(0u, 0u, 0u, 0u)
    var HardwareVersion: UByte = 0u
    var SysStatusFlags: UInt = 0u
    var VersionBeta: UByte = 0u
    var VersionBuild: UByte = 0u
    var VersionMajor: UByte = 0u
    var VersionMinor: UByte = 0u
    var Name: String? = ""

    //Functions
    fun DeviceIDValue(): UInt {
        return CDCUtils.byteToUInt32(DeviceID)
    }
}
