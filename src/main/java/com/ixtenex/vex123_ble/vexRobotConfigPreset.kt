/*
 * Lists robot configuration presets with their one-byte codes and turns a received byte back into
 * its preset.
 */
package com.ixtenex.vex123_ble

enum class vexRobotConfigPreset(val rawValue: UByte) {
    CUSTOM_CONFIG(0x00u),
    GO_CODE_BASE(0x01u),
    GO_ARM(0x02u),
    GO_CONTROL(0x03u),
    BOT_123(0x11u),
    AUTO_CONFIG(0xFAu),
    NO_CONFIG(0xFFu);

    companion object {
        /**
         * Scans the entries in declaration order for a matching code, so
         * vexRobotConfigPreset(0x11u) returns BOT_123.
         */
        operator fun invoke(rawValue: UByte): vexRobotConfigPreset {
            for (item in values()) {
                if (item.rawValue == rawValue) {
                    return item
                }
            }
            // Unmatched bytes such as 0x05 give NO_CONFIG, the same result as 0xFF.
            return NO_CONFIG
        }
    }

}
