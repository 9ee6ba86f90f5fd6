/*
 * Maps LED color bytes 0 to 3 to colors, and invoke returns Off for any other byte, such as 9.
 */
package com.ixtenex.vex123_ble

enum class vexCoderLEDColor(val rawValue: UByte) {
    Off(0u),
    Green(1u),
    Red(2u),
    Yellow(3u);

    companion object {
        operator fun invoke(rawValue: UByte): vexCoderLEDColor {
            return vexCoderLEDColor.values().firstOrNull { it.rawValue == rawValue } ?: vexCoderLEDColor.Off
        }
    }
}
