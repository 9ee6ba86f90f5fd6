/*
 * Holds four version bytes and prints them as major.minor.build.Bbeta, so 1, 2, 3 and 0 give
 * 1.2.3.B0.
 */
package com.ixtenex.vex123_ble

class VEXFirmwareVersion
internal constructor(major: UByte, minor: UByte, build: UByte, beta: UByte) {
    var major: UByte
    var minor: UByte
    var build: UByte
    var beta: UByte

    fun toStringFormat(): String {
        return major.toString() + "." + minor + "." + build + ".B" + beta
    }

    init {
        this.major = major
        this.minor = minor
        this.build = build
        this.beta = beta
    }
}
