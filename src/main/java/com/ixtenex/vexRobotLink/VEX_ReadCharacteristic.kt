/*
 * Names a characteristic to read; DataCode is its only constant.
 */
package com.ixtenex.vexRobotLink

enum class VEX_ReadCharacteristic {
    DataCode
}
