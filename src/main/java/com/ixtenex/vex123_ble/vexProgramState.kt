/*
 * Maps a program's run state to a one-byte code and back.
 */
package com.ixtenex.vex123_ble

enum class vexProgramState(val type: UByte) {
    End(0u),
    Stop(1u),
    Play(2u),
    Pause(3u),
    Step(4u);

    companion object {
        /**
         * Matches the byte against literal values, not the type field; any code above 4, such as
         * 9, falls back to End.
         */
        infix fun fromValue(value: UByte): vexProgramState {
            return when (value) {
                0.toUByte() -> vexProgramState.End
                1.toUByte() -> vexProgramState.Stop
                2.toUByte() -> vexProgramState.Play
                3.toUByte() -> vexProgramState.Pause
                4.toUByte() -> vexProgramState.Step
                else -> {vexProgramState.End}
            }
        }
    }
}
