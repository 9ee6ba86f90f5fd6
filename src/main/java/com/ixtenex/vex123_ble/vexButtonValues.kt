package com.ixtenex.vex123_ble

enum class vexButtonValues(val rawValue : UByte) {
    SET_DEFAULT(0xFFu),
    F_DOWN(0x00u),
    E_DOWN(0x01u),
    F_UP(0x02u),
    E_UP(0x03u),
    L_DOWN(0x04u),
    L_UP(0x05u),
    R_DOWN(0x06u),
    R_UP(0x07u),
    L_STICK(0x08u),
    R_STICK(0x09u),
    POWER(0x0Au);

    companion object {
        /**
         * Unlisted raw values map to SET_DEFAULT (0xFF), which SetButtonValue ignores because it is
         * 16 or more.
         */
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: vexButtonValues.SET_DEFAULT;
    }
}
