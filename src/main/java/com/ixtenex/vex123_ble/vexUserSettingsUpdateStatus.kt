/*
 * Names the result codes for a user settings update, with SUCCESS at 0x00 and error codes counting
 * down from 0xFF.
 */
package com.ixtenex.vex123_ble

enum class vexUserSettingsUpdateStatus(val rawValue: UByte) {
    SUCCESS(0x00u),
    VERSION_ERR(0xFFu),
    PARSE_ERROR(0xFEu),
    ERROR_UNKNOWN(0xFDu);

    companion object {
        operator fun invoke(rawValue: UByte): vexUserSettingsUpdateStatus {
            for (item in values()) {
                if (item.rawValue == rawValue) {
                    return item
                }
            }
            // Every byte from 0x01 to 0xFC falls back to ERROR_UNKNOWN, the same as 0xFD.
            return ERROR_UNKNOWN
        }
    }

}
