/*
 * Names the characteristic a write goes to: admin, user or data code.
 */
package com.ixtenex.vexRobotLink

enum class VEX_WriteCharacteristic {
    AdminRX,
    UserRX,
    DataCode
}
