/*
 * Maps sensor mode bytes 0 to 4 to the five modes, and invoke returns SENSOR_MODE_OFF for any
 * other byte, so 5 decodes as off.
 */
package com.ixtenex.vex123_ble

// Sensor modes
enum class vexDeviceSensorMode(val rawValue: UByte) {
    SENSOR_MODE_OFF(0u),
    SENSOR_MODE_COLOR_ONLY(1u),
    SENSOR_MODE_COLOR_PROX(2u),
    SENSOR_MODE_GESTURE(3u),
    SENSOR_MODE_PROX_ONLY(4u);

    companion object {
        operator fun invoke(rawValue: UByte): vexDeviceSensorMode {
            return vexDeviceSensorMode.values().firstOrNull { it.rawValue == rawValue } ?: vexDeviceSensorMode.SENSOR_MODE_OFF
        }
    }

}
