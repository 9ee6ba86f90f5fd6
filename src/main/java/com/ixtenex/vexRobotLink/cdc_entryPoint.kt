/*
 * CDC_ENTRY_END is the only constant and has ordinal 0, so the header range is the single byte
 * 0x55.
 */
package com.ixtenex.vexRobotLink

/**
 * Reply headers run from 0x55 to 0x55 plus the ordinal of CDC_ENTRY_END.
 */
enum class cdc_entryPoint {
    CDC_ENTRY_END
}
