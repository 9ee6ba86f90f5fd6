/*
 * Offers rename, locate, scan, connect, command and firmware calls for Go 123 devices, though none
 * of them reaches any hardware or keeps any state between calls.
 */
package com.rm.vcj

import androidx.appcompat.app.AppCompatActivity

class Go123Interface(private val activity: AppCompatActivity) { // placeholder for Go 123 devices: nothing is supported yet, so every operation reports failure
    /**
     * onCompletion runs at once on the caller's thread, before this method returns, so it is never
     * deferred.
     */
    fun renameDevice(name: String, onCompletion: (Boolean) -> Unit): Unit {
        onCompletion(false)
    }

    fun locateDevice(duration: Double, onCompletion: (Boolean) -> Unit): Unit {
        onCompletion(false)
    }

    fun startScanning(): Unit {

    }

    fun stopScanning(): Unit {

    }

    /**
     * withSubscriptions is ignored, and every deviceId, including 0u, gives false.
     */
    fun connectToDevice(deviceId: UInt, withSubscriptions: Boolean = true): Boolean {
        return false
    }

    fun disconnectFromDevice(): Unit {

    }

    /**
     * The same constant string is returned whether or not a connect was attempted.
     */
    fun getCurrentFirmwareVersion(): String {
        return "0.0.0.0"
    }

    fun init(): Unit {

    }

    fun requestBLEEnable(): Unit {

    }

    fun sendCommand(goCommand: String): Boolean {
        return false
    }

    /**
     * Returns false even for an empty array, and no element is read.
     */
    fun sendMultipleCommands(commandStrings: Array<String>): Boolean {
        return false
    }

    fun sendPresetConfig(configPreset: UByte): Boolean {
        return false
    }

    fun sendRobotConfig(portNum: UByte, deviceType: UByte, motorFlag: UByte): Boolean {
        return false
    }

    fun setFirmwareChannel(channel: UByte): Boolean {
        return false
    }

    fun stopScriptEngine(): Unit {

    }

    fun updateDeviceFirmware(): Boolean {
        return false
    }
}
