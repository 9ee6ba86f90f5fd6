/*
 * Describes a discovered device by its name, product type, four-part firmware version, ID bytes
 * and mode, plus mutable link details such as signal strength and battery. Devices sort by the
 * UInt from DeviceIDValue. The companion compares firmware versions field by field from major down
 * to beta, and a beta of zero ranks above any nonzero beta.
 */
package com.ixtenex.vex123_ble

import com.ixtenex.vexRobotLink.vexProductTypes
import java.io.Serializable

class vexDevice private constructor(
    var name: String?,
    var productType: vexProductTypes,
    var versionMajor: UByte,
    var versionMinor: UByte,
    var versionBuild: UByte,
    var versionBeta: UByte,
    var deviceID: UByteArray,
    var deviceMode: vexDeviceMode): Serializable, Comparable<vexDevice>
{
    var activeConnections: UByte = 0u
    var batteryPercent: UByte = 0u
    /**
     * Starts at -99 rather than 0 before any other RSSI value is assigned.
     */
    var lastRSSI: Byte = -99
    /**
     * Set once, in epoch milliseconds, when the object is created.
     */
    var discoverTime: Long = System.currentTimeMillis()

    fun Version(): VEXFirmwareVersion = VEXFirmwareVersion(versionMajor,versionMinor,versionBuild,versionBeta)
    fun DeviceIDValue(): UInt = PuckUtils.byteToUInt32(this.deviceID)

    // Orders devices by their unsigned device ID
    override fun compareTo(other: vexDevice): Int {
        // Stays 0 when both IDs match; with IDs 5 and 9, the device with ID 5 gets -1 from
        // compareTo.
        var returnVal = 0

        if (other.DeviceIDValue().compareTo(this.DeviceIDValue()) > 0) {
            returnVal = -1
        } else if (other.DeviceIDValue().compareTo(this.DeviceIDValue()) < 0){
            returnVal = 1
        }

        return returnVal
    }
    companion object {
        /**
         * True only when all four fields match, beta included.
         */
        fun equalsTo( lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            return lhs.major.compareTo(rhs.major) == 0 &&
                    lhs.minor.compareTo(rhs.minor) == 0 &&
                    lhs.build.compareTo(rhs.build) == 0 &&
                    lhs.beta.compareTo(rhs.beta) == 0
        }
        /**
         * The first field that differs decides the result, and identical versions give false. For
         * example, 1.2.0 beta 3 against 1.2.0 beta 0 gives true, and 1.2.0 beta 2 against 1.2.0
         * beta 3 also gives true.
         */
        fun lessThan( lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            if (lhs.major.compareTo(rhs.major) != 0) {
                return !(lhs.major.compareTo(rhs.major) >= 0)
            }
            if (lhs.minor.compareTo(rhs.minor) != 0) {
                return !(lhs.minor.compareTo(rhs.minor) >= 0)
            }
            if (lhs.build.compareTo(rhs.build) != 0) {
                return !(lhs.build.compareTo(rhs.build) >= 0)
            }
            if (lhs.beta.compareTo(rhs.beta) != 0) {
                // A beta of zero marks a release build
                if (rhs.beta.compareTo(0u) == 0) {
                    return true
                }
                if (lhs.beta.compareTo(0u) == 0) {
                    return false
                }
                // Both betas are nonzero here, so the smaller beta is the lesser version.
                return !(lhs.beta.compareTo(rhs.beta) >= 0)
            }
            return false
        }
        /**
         * Mirrors lessThan, and identical versions again give false; 1.3.0 against 1.2.9 gives
         * true at the minor field, before build is checked.
         */
        fun greaterThan( lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            if (lhs.major.compareTo(rhs.major) != 0) {
                return !(lhs.major.compareTo(rhs.major) <= 0)
            }
            if (lhs.minor.compareTo(rhs.minor) != 0) {
                return !(lhs.minor.compareTo(rhs.minor) <= 0)
            }
            if (lhs.build.compareTo(rhs.build) != 0) {
                return !(lhs.build.compareTo(rhs.build) <= 0)
            }
            if (lhs.beta.compareTo(rhs.beta) != 0) {
                // When rhs has beta zero, an lhs with a different beta is never greater; when lhs
                // has it, lhs is the release and is greater.
                if (rhs.beta.compareTo(0u) == 0) {
                    return false
                }
                if (lhs.beta.compareTo(0u) == 0) {
                    return true
                }
                return !(lhs.beta.compareTo(rhs.beta) <= 0)
            }
            return false
        }
    }
}
