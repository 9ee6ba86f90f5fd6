/*
 * Stand-in for the USB serial library (usb-serial-for-android), which no registry here serves:
 * only the members VEXUSBDeviceManager uses, moving bytes through the framework USB connection.
 */
package com.hoho.android.usbserial.driver

class ProbeTable {
    private val drivers = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        drivers[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = drivers[vendorId to productId]
}
