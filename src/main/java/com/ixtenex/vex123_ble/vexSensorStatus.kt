/*
 * Holds one sensor reading as mutable properties: color channels and hue, five proximity bytes,
 * signed pitch, roll and yaw, heading, a flag byte and the floor value.
 */
package com.ixtenex.vex123_ble

class vexSensorStatus private constructor(
    var Red: UShort,
    var Green: UShort,
    var Blue: UShort,
    var Clear: UShort,
    var Hue: UShort,
    var Proximity: UByte,
    var ProxUp: UByte,
    var ProxDown: UByte,
    var ProxLeft: UByte,
    var ProxRight: UByte,
    var Pitch: Short,
    var Roll: Short,
    var Yaw: Short,
    var AbsHeading: Int,
    var SensorFlags: UByte,
    var FloorSensorVal: UShort
)
