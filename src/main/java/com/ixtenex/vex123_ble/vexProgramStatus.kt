/*
 * Holds a program's counter, mode, run state, command timing values, config preset and delay as
 * mutable properties, constructible only inside the class.
 */
package com.ixtenex.vex123_ble

class vexProgramStatus private constructor(
    var ProgramCounter: UByte,
    var Mode: vexProgramMode,
    var State: vexProgramState,
    var CommandCount: UByte,
    var ActiveCommand: UInt,
    var CommandTime: UInt,
    var CommandTimeout: UInt,
    var ConfigPreset: vexRobotConfigPreset,
    var CommandDelay: UShort
)
