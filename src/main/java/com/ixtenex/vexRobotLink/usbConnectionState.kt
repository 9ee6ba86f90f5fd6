/*
 * USB link states, passed to the USB overload of VEXBrainManagerDelegate.didUpdateState.
 */
package com.ixtenex.vexRobotLink

enum class usbConnectionState {
    Attached,
    Detached,
    Connected
}
