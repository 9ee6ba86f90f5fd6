/*
 * Bundles one Bluetooth GATT operation: its command type, an optional target characteristic and,
 * for writes, the payload bytes and write type. Only the write constructor sets the type to WRITE
 * and stores data.
 */
package com.ixtenex.vexRobotLink

import android.bluetooth.BluetoothGattCharacteristic

@OptIn(ExperimentalUnsignedTypes::class)
class BLECommand {
    val type: BLECommandTypes
    val characteristic: BluetoothGattCharacteristic?
    val data: UByteArray?
    val writeType: Int

    //write command carrying data
    constructor(characteristic: BluetoothGattCharacteristic, data: UByteArray, writeType: Int) {
        this.type = BLECommandTypes.WRITE
        this.characteristic = characteristic
        this.data = data
        this.writeType = writeType
    }

    constructor(commandType: BLECommandTypes, characteristic: BluetoothGattCharacteristic?) {
        this.type = commandType
        this.characteristic = characteristic
        this.data = null
        // Constructors without a payload leave data null and fill the non-null writeType with 255.
        this.writeType = 255
    }

    constructor(commandType: BLECommandTypes) {
        this.type = commandType
        this.characteristic = null
        this.data = null
        this.writeType = 255

    }
}
