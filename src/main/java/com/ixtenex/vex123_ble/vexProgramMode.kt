/*
 * Declares vexProgramMode as an enum with no constants, so it has no values.
 */
package com.ixtenex.vex123_ble

enum class vexProgramMode
