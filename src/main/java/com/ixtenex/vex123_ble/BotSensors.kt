/*
 * Maps sensor codes to entries, and invoke falls back to Gyro for unknown codes.
 */
package com.ixtenex.vex123_ble

enum class BotSensors(val rawValue: UByte) {
    Gyro('i'.code.toUByte()),
    Light('9'.code.toUByte());

    companion object {
        operator fun invoke(rawValue: UByte) = BotSensors.values().firstOrNull { it.rawValue == rawValue } ?: Gyro
    }
}
