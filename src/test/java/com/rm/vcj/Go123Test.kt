/*
 * Checks that every Go123 call on the app's interface fails at once: both callbacks have run with
 * false by the time the call returns, every Boolean call gives false, and the firmware version
 * reads 0.0.0.0.
 */
package com.rm.vcj

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class Go123Test : AppTest() {
    @Test
    fun everyGo123CallAnswersFailure() {
        launch()
        val go = app.go123Interface
        val completions = mutableListOf<Boolean>()
        go.renameDevice("Robot") { completions.add(it) }
        go.locateDevice(2.0) { completions.add(it) }
        assertEquals(listOf(false, false), completions)
        assertFalse(go.connectToDevice(1u))
        assertFalse(go.sendCommand("drive"))
        assertFalse(go.sendMultipleCommands(arrayOf("drive")))
        assertFalse(go.sendPresetConfig(1u))
        assertFalse(go.sendRobotConfig(1u, 2u, 0u))
        assertFalse(go.setFirmwareChannel(1u))
        assertFalse(go.updateDeviceFirmware())
        assertEquals("0.0.0.0", go.getCurrentFirmwareVersion())
    }
}
