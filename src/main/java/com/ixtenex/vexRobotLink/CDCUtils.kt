/*
 * Formats unsigned values as hex or decimal text and converts between unsigned integers and byte
 * arrays. Decoding is always little-endian, with the lowest-index byte least significant. Encoding
 * uses a ByteBuffer whose order comes from the endian flag, where true means little-endian.
 */
package com.ixtenex.vexRobotLink

import java.nio.ByteBuffer
import java.nio.ByteOrder

@OptIn(ExperimentalUnsignedTypes::class)
class CDCUtils {
    companion object {
        fun hex2(value: UByte): String {
            return String.format("%02X", value.toInt())
        }

        /**
         * Each byte becomes two uppercase hex digits followed by a space, so [0x0A, 0xFF] gives
         * "0A FF " with a trailing space.
         */
        fun hex2(arr: UByteArray): String {
            var ret: String = ""
            for (i in arr) {
                ret += String.format("%02X ", i.toInt())
            }
            return ret
        }

        /**
         * %X on the reinterpreted Int prints its raw bits, so 0xFFFFFFFFu still prints FFFFFFFF.
         */
        fun hex8(value: UInt): String {
            return String.format("%08X", value.toInt())
        }

        fun dec2(value: UInt): String {
            return String.format("%02d", value.toInt())
        }

        /**
         * Byte i is shifted left by 8*i and added, so [0x01, 0x02] gives 0x0201 = 513.
         */
        fun byteToUInt32(bytes: UByteArray): UInt {
            var a = 0u
            var i = 0
            for (byte in bytes) {
                a += byte.toUInt() shl (i * 8)
                i++
            }

            return a
        }

        fun UInt32_2ByteArr(data: UInt, endian: Boolean): UByteArray {
            val buffer = ByteBuffer.allocate(4)
            if (endian) {
                buffer.order(ByteOrder.LITTLE_ENDIAN)
            } else {
                buffer.order(ByteOrder.BIG_ENDIAN)
            }
            buffer.putInt(data.toInt())
            return buffer.array().toUByteArray()
        }

        //Result is 4 bytes long; the value fills the first two
        fun UInt16_2ByteArr(data: UShort, endian: Boolean): UByteArray {
            val buffer = ByteBuffer.allocate(4)
            if (endian) {
                buffer.order(ByteOrder.LITTLE_ENDIAN)
            } else {
                buffer.order(ByteOrder.BIG_ENDIAN)
            }
            buffer.putShort(data.toShort())
            return buffer.array().toUByteArray()
        }

        /**
         * bytes[0] is the low byte and bytes[1] the high byte, so [0x34, 0x12] gives 0x1234; an
         * array shorter than two throws IndexOutOfBoundsException.
         */
        fun byteToUInt16(bytes: UByteArray): UShort {
            var lowByte = bytes[0].toUShort()
            var highByte = (bytes[1].toInt() shl 8).toUShort()
//            Combine into a value from 0 to 65535 or 0x0000 to 0xFFFF
            return (lowByte.toUInt() + highByte.toUInt()).toUShort()
        }
    }
}
