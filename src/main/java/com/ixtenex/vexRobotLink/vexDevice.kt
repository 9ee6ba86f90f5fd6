package com.ixtenex.vexRobotLink

import java.io.Serializable

/**
 * Serializable holder for a discovered device. The constructor sets everything except LastRSSI and
 * BattPercent, which keep their defaults.
 */
internal class vexDevice : Serializable {
    //Properties
    var BrainVersionBeta: UByte = 0u
    var BrainVersionBuild: UByte = 0u
    var BrainVersionMajor: UByte = 0u
    var BrainVersionMinor: UByte = 0u
    var DeviceID: UByteArray
    var RadioVersionBeta: UByte = 0u
    var RadioVersionBuild: UByte = 0u
    var RadioVersionMajor: UByte = 0u
    var RadioVersionMinor: UByte = 0u
    /**
     * Signed, unlike every other reading here, and starts at -99.
     */
    var LastRSSI: Byte = -99
    var BattPercent: UByte = (100u).toUByte()
    var Name: String? = null
    var ProductType: vexProductTypes
    var DeviceMode: vexDeviceMode
    var DiscoverTime: Long = 0

    //Functions
    fun DeviceIDValue(): UInt {
        // The byte-to-number conversion is left to CDCUtils.byteToUInt32, and the array length is
        // not checked here.
        return CDCUtils.byteToUInt32(DeviceID)
    }

    /**
     * Builds a new object from the current fields on each call, so later field changes show up.
     */
    fun RadioVersion(): VEXFirmwareVersion {
        return VEXFirmwareVersion(
            RadioVersionMajor,
            RadioVersionMinor,
            RadioVersionBuild,
            RadioVersionBeta
        )
    }

    fun BrainVersion(): VEXFirmwareVersion {
        return VEXFirmwareVersion(
            BrainVersionMajor,
            BrainVersionMinor,
            BrainVersionBuild,
            BrainVersionBeta
        )
    }

    //Constructor
    internal constructor(
        name: String?,
        productType: vexProductTypes,
        brainVersionMajor: UByte,
        brainVersionMinor: UByte,
        brainVersionBuild: UByte,
        brainVersionBeta: UByte,
        radioVersionMajor: UByte,
        radioVersionMinor: UByte,
        radioVersionBuild: UByte,
        radioVersionBeta: UByte,
        deviceID: UByteArray,
        deviceMode: vexDeviceMode
    ) {
        this.Name = name
        this.ProductType = productType
        this.BrainVersionMajor = brainVersionMajor
        this.BrainVersionMinor = brainVersionMinor
        this.BrainVersionBuild = brainVersionBuild
        this.BrainVersionBeta = brainVersionBeta
        this.RadioVersionMajor = radioVersionMajor
        this.RadioVersionMinor = radioVersionMinor
        this.RadioVersionBuild = radioVersionBuild
        this.RadioVersionBeta = radioVersionBeta
        this.DeviceID = deviceID
        this.DeviceMode = deviceMode
        // Wall-clock milliseconds taken when this object is built, not a time reported by the
        // device.
        this.DiscoverTime = System.currentTimeMillis()
    }
}
