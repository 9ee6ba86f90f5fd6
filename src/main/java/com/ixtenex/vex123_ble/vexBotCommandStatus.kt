/*
 * Holds a robot's reported preset, battery value and five port statuses, which start as NO_CONFIG,
 * 0 and new port objects.
 */
package com.ixtenex.vex123_ble

class vexBotCommandStatus {
    var ConfigPreset: vexRobotConfigPreset = vexRobotConfigPreset.NO_CONFIG
    var Battery: Float = 0.0f
    var Ports: Array<vexPortCommandStatus> = arrayOf(vexPortCommandStatus(),vexPortCommandStatus(),vexPortCommandStatus(),vexPortCommandStatus(), vexPortCommandStatus())
}
