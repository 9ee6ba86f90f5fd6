package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity
import com.ixtenex.vexRobotLink.vexProductTypes

class EXPInterface(private val activity: AppCompatActivity): HardwareInterfaceVEX(activity) { // extend the base VEX interface for the EXP brain
    override val deviceTypeName: String = "EXP"
    /**
     * Only the EXP brain product type is listed as a target for this interface.
     */
    override val targetDeviceTypes = arrayOf(vexProductTypes.EXP_Brain)
}
