/*
 * Mutable, serializable snapshot of a device's status fields, each starting at zero until it is
 * set.
 */
package com.ixtenex.vexRobotLink

import java.io.Serializable

class vexSystemStatus : Serializable {
    //Properties
    var ActiveSlot: UByte = 0u
    var BatteryLevel: UByte = 0u
    var CurrentScreen: UByte = 0u
    var RadioQuality: UByte = 0u
    var SystemFlags: UInt = 0u
}
