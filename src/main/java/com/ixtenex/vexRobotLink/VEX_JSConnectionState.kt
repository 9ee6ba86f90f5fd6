/*
 * Page-link state passed to didUpdateJSConnected; Off is its only constant.
 */
package com.ixtenex.vexRobotLink

enum class VEX_JSConnectionState {
    Off
}
