package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.ixtenex.vexRobotLink.VEXBLEDeviceManager

/**
 * btArray is called when run() executes, so the bytes are read then, not when the task is built.
 */
internal class CharacteristicWriteTask
(// the bluetooth characteristic written when run
    private val characteristic: BluetoothGattCharacteristic,
    // bytes to write
    private val btArray: () -> ByteArray,
    private val manager: VEXBLEDeviceManager) : Runnable {

    override fun run() {
        characteristic.value = btArray()
        // A false return means the write never started, so the command is completed here to keep
        // later commands from waiting.
        val isWritten = manager.mGatt!!.writeCharacteristic(characteristic)
        // If the characteristic didn't properly write, still "complete the command" but log an error
        if (!isWritten) {
            Log.e("VEXBLEDeviceManager", "ERROR: writeCharacteristic failed for characteristic: " + characteristic.uuid)
            manager.completedCommand()
        } else {
            Log.d("VEXBLEDeviceManager", "Write Initiated for ${characteristic.uuid}")
        }
    }

}
