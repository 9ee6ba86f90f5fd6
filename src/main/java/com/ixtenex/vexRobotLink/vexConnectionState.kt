/*
 * Link state of a brain, reported through both delegates' didUpdateState.
 */
package com.ixtenex.vexRobotLink

enum class vexConnectionState {
    Off,
    Connecting,
    Connected
}
