/*
 * Serializable set of version, hardware, product and flag bytes, each zero until a caller assigns
 * it.
 */
package com.ixtenex.vexRobotLink

import java.io.Serializable

class vexSystemVersion : Serializable {
    //Properties
    var Beta: UByte = 0u
    var Build: UByte = 0u
    var Flags: UByte = 0u
    var Hardware: UByte = 0u
    var Major: UByte = 0u
    var Minor: UByte = 0u
    var ProductID: UByte = 0u
}
