/*
 * Names each mode byte a device can report, and fromValue turns a raw byte back into its constant.
 */
package com.ixtenex.vexRobotLink

enum class vexDeviceMode(val mode: UByte) {
    Unknown(0u),
    Pair(0xA0u),
    Connect(0x10u),
    Update(0x20u),
    ProdTest(0xF0u),
    Identify(0xB0u),
    ProdTestFail(0xE0u);

    companion object {
        /**
         * Any unlisted byte, such as 0x11, decodes to Unknown, the same as 0x00. A new constant
         * also needs its own branch here, or it will decode as Unknown.
         */
        fun fromValue(value: UByte): vexDeviceMode {
            return when (value) {
                (0x00u).toUByte() -> Unknown
                (0xA0u).toUByte() -> Pair
                (0x10u).toUByte() -> Connect
                (0x20u).toUByte() -> Update
                (0xF0u).toUByte() -> ProdTest
                (0xB0u).toUByte() -> Identify
                (0xE0u).toUByte() -> ProdTestFail
                else -> Unknown
            }
        }
    }
}
