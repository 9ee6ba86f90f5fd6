/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no registry here serves:
 * only the members VEXUSBDeviceManager uses, moving bytes through the framework USB connection.
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * Reads the port until it closes or fails, handing each read to the listener. It reads one byte at
 * a time, so a reply of any length is passed on as soon as it arrives.
 */
class SerialInputOutputManager(private val serialPort: UsbSerialPort?, private val listener: Listener?) : Runnable {
    interface Listener {
        fun onNewData(data: ByteArray?)
        fun onRunError(e: Exception?)
    }

    override fun run() {
        val buffer = ByteArray(1)
        try {
            // Here only a closed port or a thrown error ends the loop, while the library's manager
            // also ends on stop().
            while (serialPort?.isOpen == true) {
                val length = serialPort.read(buffer, 0)
                if (length > 0) listener?.onNewData(buffer.copyOf(length))
            }
        } catch (e: Exception) {
            listener?.onRunError(e)
        }
    }
}
