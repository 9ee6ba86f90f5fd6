/*
 * Groups the device type, one flag byte and a settings byte array for each of four ports as
 * mutable properties; the private constructor keeps other classes from creating instances.
 */
package com.ixtenex.vex123_ble

class vexProgramPortConfig private constructor(
    var Port1DeviceType: vexPortDeviceID,
    var Port1DeviceFlags: UByte,
    var Port1DeviceSettings: UByteArray,

    var Port2DeviceType: vexPortDeviceID,
    var Port2DeviceFlags: UByte,
    var Port2DeviceSettings: UByteArray,

    var Port3DeviceType: vexPortDeviceID,
    var Port3DeviceFlags: UByte,
    var Port3DeviceSettings: UByteArray,

    var Port4DeviceType: vexPortDeviceID,
    var Port4DeviceFlags: UByte,
    var Port4DeviceSettings: UByteArray
)
