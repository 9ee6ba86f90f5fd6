package com.ixtenex.vexRobotLink

import android.bluetooth.BluetoothGattCharacteristic

//class to store payload data, max transfer size, rate, async flag and write characteristic.
@OptIn(ExperimentalUnsignedTypes::class)
class PayloadInfo {
    var Data: UByteArray
    var MaxTransferSize: Int
    var Rate: Int
    var Async: Boolean
    var WriteCharacteristic: BluetoothGattCharacteristic?

    constructor(msg: UByteArray, maxTransferSize: Int, rate: Int, async: Boolean, writeCharacteristic: BluetoothGattCharacteristic?) {
        this.Data = msg
        this.MaxTransferSize = maxTransferSize
        this.Rate = rate
        this.Async = async
        this.WriteCharacteristic = writeCharacteristic
    }
}
