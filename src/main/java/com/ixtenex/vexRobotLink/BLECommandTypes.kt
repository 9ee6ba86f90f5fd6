/*
 * Enum of BLE command kinds, where WRITE is the only constant.
 */
package com.ixtenex.vexRobotLink

enum class BLECommandTypes {
    WRITE
}
