/*
 * Holds what is known about one discovered device: its product type, mode and identifier bytes,
 * plus brain and radio firmware versions stored as four separate bytes each. The two version
 * accessors build a new VEXFirmwareVersion from those bytes on each call, and DeviceIDValue passes
 * the raw identifier bytes to CDCUtils.byteToUInt32 to get a number.
 */
package com.ixtenex.vexRobotLink

import java.io.Serializable

/**
 * Serializable holder for a discovered device. The constructor sets everything except lastRSSI and
 * battPercent, which keep their defaults.
 */
class vexDevice : Serializable {
    //Properties
    var brainVersionBeta: UByte = 0u
    var brainVersionBuild: UByte = 0u
    var brainVersionMajor: UByte = 0u
    var brainVersionMinor: UByte = 0u
    var deviceID: UByteArray
    var radioVersionBeta: UByte = 0u
    var radioVersionBuild: UByte = 0u
    var radioVersionMajor: UByte = 0u
    var radioVersionMinor: UByte = 0u
    var lastRSSI: Byte = -99
    var battPercent: UByte = 100u
    var name: String? = null
    var productType: vexProductTypes
    var deviceMode: vexDeviceMode
    var discoverTime: Long = 0

    //Functions
    fun DeviceIDValue(): UInt {
        // The conversion runs on every call and nothing is cached, so reassigning deviceID changes
        // the next result.
        return CDCUtils.byteToUInt32(deviceID)
    }

    /**
     * Arguments go in the order major, minor, build, beta, which differs from the property order;
     * BrainVersion uses the same order.
     */
    fun RadioVersion(): VEXFirmwareVersion {
        return VEXFirmwareVersion(
            radioVersionMajor,
            radioVersionMinor,
            radioVersionBuild,
            radioVersionBeta
        )
    }

    fun BrainVersion(): VEXFirmwareVersion {
        return VEXFirmwareVersion(
            brainVersionMajor,
            brainVersionMinor,
            brainVersionBuild,
            brainVersionBeta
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
        this.name = name
        this.productType = productType
        this.brainVersionMajor = brainVersionMajor
        this.brainVersionMinor = brainVersionMinor
        this.brainVersionBuild = brainVersionBuild
        this.brainVersionBeta = brainVersionBeta
        this.radioVersionMajor = radioVersionMajor
        this.radioVersionMinor = radioVersionMinor
        this.radioVersionBuild = radioVersionBuild
        this.radioVersionBeta = radioVersionBeta
        this.deviceID = deviceID
        this.deviceMode = deviceMode
        // The value is wall-clock milliseconds taken at construction, so it records when this
        // object was built, not when any field was later changed.
        this.discoverTime = System.currentTimeMillis()
    }
}
