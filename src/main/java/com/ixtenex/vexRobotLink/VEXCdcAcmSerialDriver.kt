/*
 * Implements the usb-serial library's driver contract for a brain seen as a single CDC-ACM port.
 * open claims the communication and data interfaces, keeps the OUT bulk endpoint for writes and
 * binds one UsbRequest to the IN endpoint for reads. setParameters and setRTS go to the
 * communication interface as class control requests, and close drops the connection so that isOpen
 * turns false. open must come before any other port call, because the other calls dereference
 * state that open sets.
 */
package com.ixtenex.vexRobotLink

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Serial driver for VEX brains on USB. Its one port is the brain's first CDC-ACM function: the
 * first communication interface for line control and the first data interface for the bytes.
 */
class VEXCdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    /**
     * Built once with the driver, so every caller gets the same port object and the same open
     * state.
     */
    override val ports: List<UsbSerialPort> = listOf(CdcAcmPort())

    inner class CdcAcmPort : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        // Interface number of the communication interface, which class requests carry as their
        // wIndex.
        private var controlIndex = 0
        private var writeEndpoint: UsbEndpoint? = null
        // One request reused for every read, bound in open to this connection and the IN endpoint.
        private var readRequest: UsbRequest? = null

        // The port counts as open only while it holds a connection, which open sets last and close
        // clears first.
        override val isOpen: Boolean
            get() = connection != null

        // Takes a connection that the caller already opened on device. If the device lacks a
        // matching interface or endpoint, first throws NoSuchElementException, and the port stays
        // closed because connection has not been set yet.
        override fun open(connection: UsbDeviceConnection) {
            val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            val control = interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            val data = interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            // A forced claim detaches any kernel driver that holds the interface. If either claim
            // fails, this throws before any port state is set.
            if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
                throw IOException("Could not claim the serial interfaces")
            }
            val endpoints = (0 until data.endpointCount).map { data.getEndpoint(it) }
            writeEndpoint = endpoints.first { it.direction == UsbConstants.USB_DIR_OUT }
            // Binds the request to the first IN endpoint of the data interface; read queues it
            // again on every call.
            readRequest = UsbRequest().apply { initialize(connection, endpoints.first { it.direction == UsbConstants.USB_DIR_IN }) }
            controlIndex = control.id
            // Assigned last, so isOpen turns true only after every step above has succeeded.
            this.connection = connection
        }

        // Throws on a port that is already closed, so a second close is an error rather than a
        // no-op.
        override fun close() {
            val connection = this.connection ?: throw IOException("Already closed")
            // Cleared before anything is released, so isOpen reads false from this point on.
            this.connection = null
            readRequest?.close()
            connection.close()
        }

        // SET_CONTROL_LINE_STATE carries DTR in bit 0 and RTS in bit 1, so 0x2 raises RTS and
        // leaves DTR low, while false clears both.
        override fun setRTS(value: Boolean) {
            sendAcmControl(SET_CONTROL_LINE_STATE, if (value) 0x2 else 0, null)
        }

        // Builds the seven-byte line coding structure. A stopBits of 2 is sent as 2, any other
        // value as 0, and parity passes through unchanged. For example, 115200 baud, 8 data bits,
        // stopBits 1 and parity 0 give 00 C2 01 00 00 00 08.
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // Line coding: baud rate, stop bits (0 is one, 2 is two), parity, data bits.
            val lineCoding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate)
                .put(if (stopBits == 2) 2 else 0).put(parity.toByte()).put(dataBits.toByte())
            sendAcmControl(SET_LINE_CODING, 0, lineCoding.array())
        }

        // Loops until every byte is sent, because one bulkTransfer may move fewer bytes than
        // asked. Each pass resends from offset with the remaining length and the full timeout. A
        // negative result throws and reports how many bytes went out before it.
        override fun write(src: ByteArray, timeout: Int) {
            var offset = 0
            while (offset < src.size) {
                val written = connection!!.bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeout)
                if (written < 0) throw IOException("Wrote $offset of ${src.size} bytes")
                offset += written
            }
        }

        // Wrapping dest makes the transfer land straight in the caller's array. The count returned
        // is how far the buffer position moved, so it is at most dest.size.
        override fun read(dest: ByteArray, timeout: Int): Int {
            val buffer = ByteBuffer.wrap(dest)
            // requestWait returns whichever queued request finished; readRequest is the only
            // request this class queues, so a non-null result is taken as this read.
            if (!readRequest!!.queue(buffer) || connection?.requestWait() == null) throw IOException("Read failed")
            return buffer.position()
        }

        // Sends a class request to the communication interface with a 5000 ms limit. A negative
        // result, the platform's failure value, throws with the request code in the message.
        private fun sendAcmControl(request: Int, value: Int, buffer: ByteArray?) {
            if (connection!!.controlTransfer(USB_RT_ACM, request, value, controlIndex, buffer, buffer?.size ?: 0, 5000) < 0) {
                throw IOException("Control request $request failed")
            }
        }
    }

    private companion object {
        /**
         * bmRequestType 0x21 means host to device, class request, interface recipient, as CDC line
         * requests require.
         */
        const val USB_RT_ACM = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
    }
}
