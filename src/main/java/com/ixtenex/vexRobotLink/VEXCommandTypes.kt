/*
 * Kinds of brain command reported back through VEXBrainManagerDelegate.didReceiveCommand.
 */
package com.ixtenex.vexRobotLink

enum class VEXCommandTypes {
    EraseFile,
    SetKeyValue,
    PlayProgram,
    StopProgram
}
