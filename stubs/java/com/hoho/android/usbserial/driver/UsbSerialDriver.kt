/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no registry here serves:
 * only the members VEXUSBDeviceManager uses, moving bytes through the framework USB connection.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A driver is built for one device, from a constructor taking that UsbDevice. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
