/*
 * Binds the shared VEX brain interface to V5 brains by naming the device type and the one product
 * type to look for.
 */
package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity
import com.ixtenex.vexRobotLink.vexProductTypes

class V5Interface(private val activity: AppCompatActivity): HardwareInterfaceVEX(activity) { // extend the base VEX interface for the V5 brain
    override val deviceTypeName: String = "V5"
    override val targetDeviceTypes = arrayOf(vexProductTypes.V5_Brain)
}
