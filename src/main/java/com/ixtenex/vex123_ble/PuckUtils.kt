/*
 * Converts between unsigned byte arrays and integers. byteToUInt32 reads the first byte as most
 * significant, while byteToInt32 and both toBytes methods use little-endian order.
 */
package com.ixtenex.vex123_ble

import java.nio.ByteBuffer
import java.nio.ByteOrder

class PuckUtils {

    companion object {
    /**
     * [0x01, 0x02] gives 0x0102 (258) here but 0x0201 (513) from byteToInt32; past four bytes, the
     * earliest bytes shift out.
     */
    fun byteToUInt32(bytes: UByteArray): UInt {
        var ret: UInt = 0u
        for (i in bytes){
            ret = ret shl 8
            ret += i.toUInt()
        }
        return ret
    }

        fun byteToInt32(bytes: UByteArray): Int {
            var ret = 0
            for (i in bytes.indices){
                ret = ret or ((bytes[i].toInt() and 0xff) shl (i*8))
            }
            return ret
        }

    /**
     * For example, 1 becomes [1, 0, 0, 0].
     */
    fun UInt32toBytes(value: Int): UByteArray {
        val byteBuffer = ByteBuffer.allocate(4)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.putInt(value)
        return byteBuffer.array().toUByteArray()
    }
        fun UInt16toBytes(value: Short): UByteArray {
            val byteBuffer = ByteBuffer.allocate(2)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.putShort(value)
            return byteBuffer.array().toUByteArray()
        }
    }

}
