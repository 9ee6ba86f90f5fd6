/*
 * Checks the byte layouts of CDC2 messages built by CDCMessageUtils and VEXUserDownload, reading
 * fields by their offset after the fixed header.
 */
package com.ixtenex.vexRobotLink

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CDC2 messages the brain jobs build but the brain stand-in never asks for. */
@RunWith(RobolectricTestRunner::class)
class CdcMessagesTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** Header C9 36 B8 47, command 56, then the extended command, its length and its data. */
    @Test
    fun fileMessagesCarryTheirCommandAndFields() {
        // Byte 5, right after the header and the command, holds the extended command, which is
        // 0x10 for file control.
        assertEquals(0x10, CDCMessageUtils.VEX_Cdc2FileControl(1u, 2u).data[5].toInt())

        // The slice drops the five bytes of header and command and the two trailing bytes. Length
        // 35 counts the 11 field bytes plus the 24 name bytes, with "a.bin" padded by 19 zeros.
        // The address 0x03800000 goes low byte first, as 00 00 80 03.
        val set = CDCMessageUtils.VEX_Cdc2FileMetadataSet(1u, 0u, 0x03800000, 7u, 2, "a.bin").data
        assertArrayEquals(bytes(0x1A, 35, 1, 0, 0, 0, 0x80, 3, 7, 2, 0, 0, 0) + "a.bin".toByteArray() + ByteArray(19),
            set.sliceArray(5 until set.size - 2).toByteArray())

        // Files over 2 MB go to DDR (target 0) even when QSPI is asked for.
        val init = VEXUserDownload().downloadData_Init("big", "bin", fileData = UByteArray(0x200001), chunkSize = 244)
        // 0x200001 bytes is one byte over 2 MB (0x200000), the smallest size the rule covers; byte
        // 8 holds the target.
        assertEquals(0, init.data[8].toInt())
    }

    @Test
    fun aReplyLengthOnlyTakesASecondByteAbove127() {
        // 124 is below 128, so it is read as a one-byte length, and the total is 124 plus the four
        // bytes up to and including it, which is 128.
        assertEquals(128, CDCMessageUtils.cdc2MessageGetPacketLength(ubyteArrayOf(0xAAu, 0x55u, 0x56u, 124u)))
    }
}
