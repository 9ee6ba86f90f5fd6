/*
 * Declares vexPortCommandStatus, a class with no members or state.
 */
package com.ixtenex.vex123_ble

class vexPortCommandStatus
