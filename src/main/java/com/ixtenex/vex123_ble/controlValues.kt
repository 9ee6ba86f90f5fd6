/*
 * Plain mutable holder of four stick bytes and two button-bit bytes, with no logic or checks.
 */
package com.ixtenex.vex123_ble

/**
 * Current controller state: sticks rest at 127, buttons 0-7 are bits of buttons1 and 8-15 of
 * buttons2.
 */
class controlValues {
    var leftX: UByte = 127u
    var leftY: UByte = 127u
    var rightX: UByte = 127u
    var rightY: UByte = 127u
    var buttons1: UByte = 0u
    var buttons2: UByte = 0u
}
