/*
 * Holds a four-part firmware version and orders versions by major, then minor, then build, then
 * beta. A beta of zero counts as the release, which ranks above any nonzero beta with the same
 * major, minor and build. Nonzero betas compare numerically. equalsTo requires all four fields to
 * match.
 */
package com.ixtenex.vexRobotLink

public class VEXFirmwareVersion {
    public var major: UByte
    public var minor: UByte
    public var build: UByte
    public var beta: UByte

    constructor(major: UByte, minor: UByte, build: UByte, beta: UByte) {
        this.major = major
        this.minor = minor
        this.build = build
        this.beta = beta
    }

    public fun toObjString() : String {
        return "" + major + minor + build + beta
    }

    companion object {

        public fun equalsTo(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion) : Boolean {
            return (lhs.major == rhs.major && lhs.minor == rhs.minor && lhs.build == rhs.build && lhs.beta == rhs.beta)
        }

        public fun lessThan(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            if (lhs.major != rhs.major) {return lhs.major < rhs.major}
            if (lhs.minor != rhs.minor) {return lhs.minor < rhs.minor}
            if (lhs.build != rhs.build) {return lhs.build < rhs.build}
            if (lhs.beta != rhs.beta) {
                // Example: lhs beta 3 and rhs beta 0 return true, because the zero-beta release
                // outranks the beta.
                if (rhs.beta == (0).toUByte()) {return true}
                if (lhs.beta == (0).toUByte()) {return false}
                return lhs.beta < rhs.beta
            }
            return false;
        }

        public fun greaterThan(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            if (lhs.major != rhs.major) {return lhs.major > rhs.major}
            if (lhs.minor != rhs.minor) {return lhs.minor > rhs.minor}
            if (lhs.build != rhs.build) {return lhs.build > rhs.build}
            if (lhs.beta != rhs.beta) {
                // Mirrors lessThan: when rhs.beta is 0 and lhs.beta differs, lhs is never greater,
                // and when lhs.beta is 0 lhs is the release and greater.
                if (rhs.beta == (0).toUByte()) {return false}
                if (lhs.beta == (0).toUByte()) {return true}
                return lhs.beta > rhs.beta
            }
            return false;
        }
    }
}
