/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no registry here serves:
 * only the members VEXUSBDeviceManager uses, moving bytes through the framework USB connection.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

interface UsbSerialPort {
    val isOpen: Boolean

    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun close()

    @Throws(IOException::class)
    fun setRTS(value: Boolean)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    /** Waits for data (timeout 0: no limit) and returns how many bytes of dest it filled. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int
}
