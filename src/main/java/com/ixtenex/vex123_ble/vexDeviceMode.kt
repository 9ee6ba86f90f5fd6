/*
 * Maps mode bytes to device modes, and invoke returns Unknown for any byte outside the six listed,
 * such as 0x30.
 */
package com.ixtenex.vex123_ble

enum class vexDeviceMode(val rawValue: UByte) {

    Unknown(0u),
    Pair(0xA0u),
    Connect(0x10u),
    Update(0x20u),
    ProdTest(0xF0u),
    Identify(0xB0u),
    ProdTestFail(0xE0u);

    companion object {

        operator fun invoke(rawValue: UByte): vexDeviceMode {
            return vexDeviceMode.values().firstOrNull { it.rawValue == rawValue } ?: vexDeviceMode.Unknown
        }
    }
}
