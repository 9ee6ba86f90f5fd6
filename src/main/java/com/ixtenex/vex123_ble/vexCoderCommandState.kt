/*
 * Maps a command byte to Nothing, Play or Pause, and invoke returns Nothing for any byte without a
 * match, such as 7.
 */
package com.ixtenex.vex123_ble

enum class vexCoderCommandState(val rawValue: UByte) {

    Nothing(0u),
    Play(1u),
    Pause(2u);

    companion object {
        operator fun invoke(rawValue: UByte): vexCoderCommandState {
            return vexCoderCommandState.values().firstOrNull { it.rawValue == rawValue } ?: vexCoderCommandState.Nothing
        }
    }
}
