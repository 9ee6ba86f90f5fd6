/*
 * Holds one BLE command. The first constructor builds a WRITE command carrying a characteristic,
 * payload and write type. The other two constructors take any command type, leave data null and
 * set writeType to 255; the last one also leaves the characteristic null.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCharacteristic
import com.ixtenex.vexRobotLink.BLECommandTypes

@OptIn(ExperimentalUnsignedTypes::class)
class BLECommand {
    val type: BLECommandTypes;
    val characteristic: BluetoothGattCharacteristic?;
    val data: UByteArray?;
    val writeType: Int;

    constructor(characteristic: BluetoothGattCharacteristic?, data: UByteArray, writeType: Int) {
        this.characteristic = characteristic;
        this.data = data;
        this.writeType = writeType;
        this.type = BLECommandTypes.WRITE;
    }

    constructor(commandType: BLECommandTypes, characteristic: BluetoothGattCharacteristic?) {
        this.characteristic = characteristic;
        this.data = null;
        this.writeType = 255;
        this.type = commandType;
    }

    constructor(commandType: BLECommandTypes) {
        this.characteristic = null;
        this.data = null;
        this.writeType = 255;
        this.type = commandType;
    }
}
