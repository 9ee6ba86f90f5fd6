/*
 * Maps a raw acknowledgement byte to its entry; any byte other than 118 or 0xFF becomes
 * genericError.
 */
package com.ixtenex.vex123_ble

enum class vexAckValue(val rawValue : UByte) {
    success(118u),
    genericError(0xFFu);
    companion object {
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: vexAckValue.genericError;
    }
}
