/*
 * Binds the shared VEX brain interface to IQ2 brains by naming the device type and the one product
 * type to look for.
 */
package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity
import com.ixtenex.vexRobotLink.vexProductTypes

class HardwareInterfaceIQ2(private val activity: AppCompatActivity): HardwareInterfaceVEX(activity) { // extend the base VEX interface for the IQ (2nd gen) brain
    override val deviceTypeName: String = "IQ2"
    override val targetDeviceTypes = arrayOf(vexProductTypes.IQ2_Brain)
}
