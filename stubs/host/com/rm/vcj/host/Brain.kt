/*
 * Device stand-in for a VEX brain (EXP, or IQ2 or V5 when asked), which can't be had here. It
 * replaces the brain's radio and its USB port: it advertises on Robolectric's BLE scanner, takes
 * the GATT connection and offers the brain's service, and plugs into Robolectric's USB manager as a
 * CDC-ACM device. Over either link it answers each CDC2 admin message with the same answers,
 * computed from the message: it keeps its name, the files written to it (checked against the size
 * and CRC32 sent with init), its lock code and the program it was last asked to run.
 * Brain.Host stands in for the part of Android's USB service Robolectric leaves out (permission).
 */
package com.rm.vcj.host

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.ixtenex.vexRobotLink.Device
import com.ixtenex.vexRobotLink.VEX_CRC
import com.ixtenex.vexRobotLink.vexProductTypes
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

class Brain(
    val name: String = "EXP Brain",
    val serial: Long = 0x12345678,
    val product: vexProductTypes = vexProductTypes.EXP_Brain,
    lockCode: String = "1234",
) {
    /** A file as init announced it; bytes holds what the writes brought, cut to size. */
    class File(val vid: Int, val name: String, val size: Int, val address: Int, val crc: Int, val type: ByteArray, val time: Int, val version: Int) {
        val bytes = ByteArray(size)
        var received = 0
        var link: String? = null
    }

    /** Major, minor, build and beta of its firmware. */
    val version = byteArrayOf(1, 2, 3, 4)
    val files = LinkedHashMap<String, File>()
    /** A full file system refuses every file at init (nack 0xDC). */
    var full = false
    /** The kept program it was last asked to load and run; null once stopped. */
    var running: String? = null
    /** Set once its lock code is written; its lock then reads 00 00 00 00. */
    private var unlocked = false
    private var lockState = LOCKED

    private val id = le32(serial.toInt())
    private val code = lockCode.map { it.digitToInt().toByte() }.toByteArray()
    private val keys = mutableMapOf("robotname" to name)
    private val crc = VEX_CRC()
    private var incoming: File? = null
    private var listing = listOf<File>()

    /** Reads one message (C9 36 B8 47, command; for CDC2 ext, length, data, CRC16) and answers it. */
    fun answer(input: InputStream): ByteArray? {
        val frame = ByteArrayOutputStream()
        fun next() = input.read().also { check(it >= 0) { "message cut short" }; frame.write(it) }
        repeat(4) { next() }
        val cmd = next()
        // System version: major, minor, build, hardware, beta, product, flags.
        if (cmd == 0xA4) return byteArrayOf(0xAA.toByte(), 0x55, 0xA4.toByte(), 7, version[0], version[1], version[2], 1, version[3], product.type.toByte(), 0)
        if (cmd != 0x56) return null
        val ext = next()
        var length = next()
        if (length >= 0x80) length = (length and 0x7F shl 8) + next()
        val data = ByteArray(length) { next().toByte() }
        val sum = crc16(frame.toByteArray())
        if ((next() shl 8) + next() != sum) return reply(ext, 0xCE)
        return when (ext) {
            0x20 -> reply(ext, ACK, byteArrayOf(0, 0, 0, 0, 80, 100, 0)) // flags, screen, battery, radio, slot
            0x2E -> reply(ext, ACK, keys[text(data, 0)].orEmpty().toByteArray())
            0x2F -> { keys[text(data, 0)] = text(data, data.indexOf(0.toByte()) + 1); reply(ext, ACK) }
            0x11 -> init(data)
            0x15 -> incoming?.let { it.link = text(data, 2); reply(ext, ACK) } ?: reply(ext, 0xD4)
            0x13 -> write(data)
            0x12 -> exit()
            0x19 -> kept(data)?.let { reply(ext, ACK, entry(0, it)) } ?: reply(ext, 0xD3)
            0x18 -> load(data)
            0x1B -> kept(data)?.let { files.remove(it.name); reply(ext, ACK) } ?: reply(ext, 0xD3)
            0x16 -> { listing = files.values.filter { it.vid == data[0].toInt() }; reply(ext, ACK, le32(listing.size).copyOf(2)) }
            0x17 -> listing.getOrNull(data[0].toInt())?.let { reply(ext, ACK, entry(data[0].toInt(), it)) } ?: reply(ext, 0xD9)
            else -> reply(ext, 0xFF)
        }
    }

    private fun init(data: ByteArray): ByteArray {
        if (full) return reply(0x11, 0xDC)
        val file = File(data[2].toInt(), text(data, 28), int(data, 4), int(data, 8), int(data, 12), data.copyOfRange(16, 20), int(data, 20), int(data, 24))
        incoming = file
        // Largest block it takes, then the size and CRC it will check the file against.
        return reply(0x11, ACK, le32(512).copyOf(2) + le32(file.size) + le32(file.crc))
    }

    private fun write(data: ByteArray): ByteArray {
        val file = incoming ?: return reply(0x13, 0xD4)
        val offset = int(data, 0) - file.address
        if (offset < 0 || offset > file.size) return reply(0x13, 0xD7)
        val length = minOf(data.size - 4, file.size - offset)
        data.copyInto(file.bytes, offset, 4, 4 + length)
        file.received = maxOf(file.received, offset + length)
        return reply(0x13, ACK)
    }

    private fun exit(): ByteArray {
        val file = incoming ?: return reply(0x12, ACK)
        incoming = null
        if (file.received < file.size) return reply(0x12, 0xD8)
        if (crc.crc32(file.bytes.toUByteArray(), 0u).toInt() != file.crc) return reply(0x12, 0xD2)
        files[file.name] = file
        return reply(0x12, ACK)
    }

    private fun load(data: ByteArray): ByteArray {
        if (data[1].toInt() and 0x80 != 0) {
            running = null
            return reply(0x18, ACK)
        }
        running = (kept(data) ?: return reply(0x18, 0xD3)).name
        return reply(0x18, ACK)
    }

    /** The kept file a message names: vid, options, then the name. */
    private fun kept(data: ByteArray) = files[text(data, 2)]?.takeIf { it.vid == data[0].toInt() }

    /** A directory entry: index, size, load address, CRC32, type, time, version, name. */
    private fun entry(index: Int, f: File) = byteArrayOf(index.toByte()) + le32(f.size) + le32(f.address) + le32(f.crc) + f.type + le32(f.time) + le32(f.version) + f.name.toByteArray().copyOf(24)

    /** AA 55 56, the length of what follows it, ext, ack, payload and the CRC16 of the whole frame. */
    private fun reply(ext: Int, ack: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val frame = byteArrayOf(0xAA.toByte(), 0x55, 0x56, (payload.size + 4).toByte(), ext.toByte(), ack.toByte()) + payload
        val sum = crc16(frame)
        return frame + byteArrayOf((sum shr 8).toByte(), sum.toByte())
    }

    private fun crc16(bytes: ByteArray) = crc.crc16(bytes.toUByteArray(), 0u).toInt()

    // Bluetooth ---------------------------------------------------------------------------------

    private val service = BluetoothGattService(UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d5"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val txAdmin = characteristic(Device.TXBrainAdminChar, PROPERTY_NOTIFY)
    private val rxAdmin = characteristic(Device.RXBrainAdminChar, PROPERTY_WRITE)
    private val txUser = characteristic(Device.TXBrainUserChar, PROPERTY_NOTIFY)
    private val rxUser = characteristic(Device.RXBrainUserChar, PROPERTY_WRITE)
    // Robolectric hands on a read only of a characteristic that holds a value.
    private val lock = characteristic(Device.RXBrainLockChar, PROPERTY_READ or PROPERTY_WRITE).apply { value = LOCKED }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            if (properties == PROPERTY_NOTIFY) it.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }

    /**
     * Advertises once to the phone's scanner: flags, its name, then VEX's maker data (company 0x0677)
     * with product, radio version, mode, device ID and battery (V5: radio beta, device ID, then its
 * major in the top two bits of its minor, build and beta).
     */
    fun advertise(rssi: Int = -60) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:" + id.reversed().joinToString(":") { "%02X".format(it) })
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::connecting)
        val maker = if (product == vexProductTypes.V5_Brain) byteArrayOf(0) + id + byteArrayOf((version[0] * 64 + version[1]).toByte(), version[2], version[3], 0)
        else byteArrayOf(1, 0, 0, 0, 0x10) + id + byteArrayOf(80)
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 1, 6, (nameBytes.size + 1).toByte(), 9) + nameBytes +
            byteArrayOf((maker.size + 4).toByte(), 0xFF.toByte(), 0x77, 0x06, product.type.toByte()) + maker
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0))
    }

    /** The app asked for a connection: the link comes up a moment later, as a radio's does. */
    private fun connecting(gatt: BluetoothGatt) {
        val link = shadowOf(gatt)
        link.addDiscoverableService(service)
        link.allowCharacteristicNotification(txAdmin)
        link.allowCharacteristicNotification(txUser)
        link.gattCallback = Radio(link.gattCallback)
        Handler(Looper.getMainLooper()).postDelayed({ gatt.connect() }, 500)
    }

    /** Hands the phone's GATT callbacks on, and answers what is written to it. */
    private inner class Radio(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
        /** A read of the lock gives its state, not what the phone last put in the characteristic. */
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(g, c, if (c === lock) lockState.copyOf() else value, status)

        @Deprecated("Robolectric's GATT calls this one")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION") val written = c.value
            // Written: FF FF FF FF asks it to show its code; its code unlocks it; anything else locks it.
            if (c === lock) {
                unlocked = unlocked || written.contentEquals(code)
                lockState = if (unlocked) byteArrayOf(0, 0, 0, 0) else if (written.contentEquals(SHOW)) SHOW else LOCKED
            }
            app.onCharacteristicWrite(g, c, status)
            if (c === rxAdmin) answer(written.inputStream())?.let { app.onCharacteristicChanged(g, txAdmin, it) }
        }
    }

    // USB ---------------------------------------------------------------------------------------

    /** The device the phone sees: a communication and a data interface (bulk OUT 0x01, IN 0x81). */
    val usb: UsbDevice by lazy { UsbDevice.Builder("/dev/bus/usb/001/${serial % 100}", 0x2888, 0x0501, 0xEF, 2, 1, "VEX Robotics", name, "1.0",
        arrayOf(UsbConfiguration(1, "brain", 0, 50).apply {
            setInterfaces(arrayOf(
                UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1).apply { setEndpoints(arrayOf(UsbEndpoint(0x82, 3, 8, 16))) },
                UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0), UsbEndpoint(0x81, 2, 64, 0))) },
            ))
        }), "$serial", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "$serial"
        })
    }
    /** The permission request the app made for it, answered by grant(). */
    var asked: PendingIntent? = null
    @Volatile private var port: ShadowUsbDeviceConnection? = null

    fun plugIn(permitted: Boolean) {
        plugged[usb.deviceName] = this
        shadowOf(usbManager()).addOrUpdateUsbDevice(usb, permitted)
    }

    /** The user allows it: Android records the grant and sends the app's request back, filled in. */
    fun grant() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(usb, true)
        asked!!.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    /** Pulled out: Android forgets it and broadcasts the detach. */
    fun unplug() {
        port = null
        shadowOf(usbManager()).removeUsbDevice(usb)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
    }

    /**
     * One long-lived thread serves the port (Robolectric's pipes break when a thread at either end
     * dies). It reads only what has arrived, and flushes each reply: the pipe to the app's UsbRequest
     * is polled once a second by a waiting reader unless its writer flushes.
     */
    private val server by lazy {
        thread(isDaemon = true, name = "brain $name") {
            while (true) {
                try {
                    val link = port!!
                    val input = link.outgoingDataStream
                    if (input.available() == 0) Thread.sleep(2)
                    else answer(input)?.let {
                        link.writeIncomingData(it)
                        val request = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(link, "dataListener"), "this$0")
                        ReflectionHelpers.getField<OutputStream>(request, "incomingDataPipedOutputStream").flush()
                    }
                } catch (e: Exception) {
                    Thread.sleep(2) // no port yet, its interfaces not claimed yet, or closed
                }
            }
        }
    }

    private fun opened(connection: UsbDeviceConnection) {
        port = shadowOf(connection)
        server
    }

    companion object {
        const val ACK = 0x76
        val LOCKED = byteArrayOf(0xDE.toByte(), 0xAD.toByte(), 0xFA.toByte(), 0xCE.toByte())
        val SHOW = byteArrayOf(-1, -1, -1, -1)
        private val plugged = HashMap<String, Brain>()

        private fun usbManager() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        private fun le32(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
        private fun int(data: ByteArray, at: Int) = ByteBuffer.wrap(data, at, 4).order(ByteOrder.LITTLE_ENDIAN).int
        /** Zero-ended text from at. */
        private fun text(data: ByteArray, at: Int) = String(data, at, (at until data.size).firstOrNull { data[it].toInt() == 0 }?.minus(at) ?: (data.size - at))
    }

    /**
     * Android's USB service as the app meets it, where Robolectric's leaves it out: no connection
     * without permission (openDevice answers null), a permission request kept on the brain for the
     * test to grant as the user, and each connection opened handed to the brain plugged in.
     */
    @Implements(UsbManager::class)
    class Host : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
            if (!hasPermission(device)) null else super.openDevice(device)?.also { plugged[device.deviceName]?.opened(it) }

        /**
         * Unlike Android, which asks the user and then sends the PendingIntent with the answer,
         * this only keeps the intent on the brain plugged in under that device name and never
         * answers it; grant() does that, and a device never plugged in through plugIn has its
         * request dropped.
         */
        @Implementation
        fun requestPermission(device: UsbDevice, intent: PendingIntent) {
            plugged[device.deviceName]?.asked = intent
        }
    }
}
