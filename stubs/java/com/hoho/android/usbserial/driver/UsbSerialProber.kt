/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no registry here serves:
 * only the members VEXUSBDeviceManager uses, moving bytes through the framework USB connection.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * A null UsbManager gives an empty list here, where the library throws.
 */
class UsbSerialProber(private val probeTable: ProbeTable) {
    /** One driver for each attached device whose vendor and product the table lists. */
    fun findAllDrivers(usbManager: UsbManager?): List<UsbSerialDriver> =
        usbManager?.deviceList?.values.orEmpty().mapNotNull { device ->
            probeTable.findDriver(device.vendorId, device.productId)
                ?.getConstructor(UsbDevice::class.java)?.newInstance(device)
        }
}
