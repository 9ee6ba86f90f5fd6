/*
 * Maps drive layout bytes 1 to 5, and with no entry for 0, invoke returns Tank for 0 and for any
 * byte above 5.
 */
package com.ixtenex.vex123_ble

enum class vexDriveStickType(val rawValue: UByte) {

    Tank(1u),
    Left_Stick(2u),
    Right_Stick(3u),
    Split_Stick_Left(4u),
    Split_Stick_Right(5u);

    companion object {

        operator fun invoke(rawValue: UByte): vexDriveStickType {
            return vexDriveStickType.values().firstOrNull { it.rawValue == rawValue } ?: vexDriveStickType.Tank
        }
    }
}
