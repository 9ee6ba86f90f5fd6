/*
 * Names touch LED colors by their one-byte index and turns a received byte back into a color.
 */
package com.ixtenex.vex123_ble

enum class vexTouchLEDColorIndex(val rawValue: UByte) {
    Off(0x00u),
    Red(0x01u),
    Green(0x02u),
    Blue(0x03u),
    Yellow(0x04u),
    Cyan(0x05u),
    Magenta(0x06u),
    Orange(0x07u),
    White(0x08u),
    /**
     * No entry uses 0x09, so that code decodes to Custom.
     */
    Light_Red(0x0Au),
    Light_Green(0x0Bu),
    Light_Blue(0x0Cu),
    Red_Green_Blink(0x0Du),
    Custom(0xFFu);

    companion object {
        /**
         * Returns the first entry whose code equals the byte, for example 0x0C gives Light_Blue.
         */
        operator fun invoke(rawValue: UByte): vexTouchLEDColorIndex {
            for (item in values()) {
                if (item.rawValue == rawValue) {
                    return item
                }
            }
            // Any unmatched byte yields Custom, so it reads the same as a true 0xFF.
            return Custom
        }
    }

}
