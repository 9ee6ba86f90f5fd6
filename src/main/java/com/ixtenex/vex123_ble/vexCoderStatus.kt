/*
 * Holds one mutable coder status snapshot: battery readings, program state and counters, button
 * and card values, and device flags.
 */
package com.ixtenex.vex123_ble

class vexCoderStatus private constructor(
    var battery: UShort,
    var robotConnectionState: UByte,
    var programState: vexProgramState,
    var programRunCount: UByte,
    var statusCounter: UByte,
    var cardFailReadCount: UShort,
    var buttonStatus: UByte,
    var cards: UByteArray,
    var rawBtnVals: UShortArray,
    var deviceFlags: UByte,
    var batteryPercent: UByte,
)
