/*
 * Extends the BLE device manager with a virtual gamepad. Callers set stick bytes and button bits
 * in one controlValues object. Once enabled, a timer thread reads that object and pushes it to the
 * connected device through SetControlControlValues. AddButtonCommand separately binds a parsed
 * script command to a button.
 */
package com.ixtenex.vex123_ble

import android.app.Activity
import com.ixtenex.vexRobotLink.VEXBLEDeviceManager
import com.ixtenex.vexRobotLink.VEXBLEDeviceManagerDelegate

class VEXBLEController(activity : Activity,deleg : VEXBLEDeviceManagerDelegate) : VEXBLEDeviceManager(activity,deleg) {

    private var gameTimer : java.util.Timer? = null
    var myContValues = controlValues()

    fun EnableControls(enable : Boolean, updateRate : Double = 0.05) {
        if(enable) {
            if(this.gameTimer == null) {
                this.gameTimer = java.util.Timer()
                // The first send waits 2000 ms, then repeats every updateRate seconds, so 0.05
                // gives 50 ms. A rate under 0.001 truncates the period to 0, which Timer.schedule
                // rejects. Calling this again while enabled keeps the old timer and its rate.
                this.gameTimer!!.schedule(object : java.util.TimerTask() {
                    override fun run() {
                        // Swallowing exceptions keeps the Timer thread alive, since an uncaught
                        // exception would end it and stop all later sends.
                        try{
                            controllerUpdate()}
                        catch(e: java.lang.Exception) {
                            //Ignore exceptions from BLE calls and keep running.
                        }
                    }
                }, 2000,(updateRate * 1000).toLong())
            }
        }
        else {
            if(this.gameTimer != null)
            {this.gameTimer?.cancel()
                this.gameTimer = null}
        }
    }

    fun SetStickValues(leftX: UByte=127u, leftY: UByte=127u, rightX: UByte=127u, rightY: UByte=127u){
        this.myContValues.leftX = leftX
        this.myContValues.leftY = leftY
        this.myContValues.rightX = rightX
        this.myContValues.rightY = rightY
    }

    // Buttons 0-7 are bits of buttons1, buttons 8-15 are bits of buttons2
    fun SetButtonValue(buttonID: vexButtonValues, pressed: Boolean)
    {
        // For example, E_UP (3) sets bit 0x08 of buttons1 and R_STICK (9) sets bit 0x02 of
        // buttons2. Clearing uses the inverted mask truncated to a byte, such as 0xF7. Raw values
        // of 16 or more, like SET_DEFAULT, change nothing.
        if(buttonID.rawValue < 8.toUByte())
        {
            if(pressed)
            {

                this.myContValues.buttons1 = (this.myContValues.buttons1 or (1 shl (buttonID.rawValue.toInt())).toUByte())
            }
            else
            {
                this.myContValues.buttons1 = (this.myContValues.buttons1 and (1 shl (buttonID.rawValue.toInt())).inv().toUByte())
            }
        }
        else if(buttonID.rawValue < 16.toUByte())
        {
            if(pressed)
            {
                this.myContValues.buttons2 = (this.myContValues.buttons2 or (1 shl (buttonID.rawValue.toInt() - 8)).toUByte())
            }
            else
            {
                this.myContValues.buttons2 = (this.myContValues.buttons2 and (1 shl (buttonID.rawValue.toInt() - 8)).inv().toUByte())

            }
        }
    }

    fun ClearControlValues()
    {
        this.myContValues.buttons1 = 0u
        this.myContValues.buttons2 = 0u
        this.myContValues.leftX = 127u
        this.myContValues.leftY = 127u
        this.myContValues.rightX = 127u
        this.myContValues.rightY = 127u
    }
    /**
     * Returns true only when the device is connected and the script parse or
     * SetControlButtonCommand throws; a successful call and a disconnected device both return
     * false.
     */
    fun AddButtonCommand(command : String, buttonID: vexButtonValues, pressed: Boolean) : Boolean
    {
        if(IsConnected())
        {
            try {
                SetControlButtonCommand(
                    buttonID, pressed, VEXProgrammerUtils.scriptLineToCommand(command)
                )
            }
            catch (e: Exception) {
                return true
            }
        }
        return false
    }


    fun controllerUpdate()
    {
        if(this.IsConnected())
        {
            this.SetControlControlValues(
                this.myContValues.leftX,
                this.myContValues.leftY,
                this.myContValues.rightX,
                this.myContValues.rightY,
                this.myContValues.buttons1,
                this.myContValues.buttons2)
        }
    }
}
