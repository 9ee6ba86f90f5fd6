/*
 * Computes non-reflected CRC-16 and CRC-32 checksums from 256-entry lookup tables that are filled
 * on the first checksum call and then reused. Neither checksum applies a final XOR or bit
 * reversal, so passing one result as the next call's initvalue continues the checksum across split
 * buffers.
 */
package com.ixtenex.vexRobotLink

@OptIn(ExperimentalUnsignedTypes::class)
class VEX_CRC {

    private var _crc32_table = uintArrayOf()
    private var _crc16_table = ushortArrayOf()

    private val POLYNOMIAL_CRC32 = 0x04c11db7u
    private val POLYNOMIAL_CRC16 = 0x1021u.toUShort()

    fun crc16GenTable () {
        var c: UShort
        var crc = ushortArrayOf()

        for (i in 0..255) {
            c = (i shl 8).toUShort()
            for (j in 0..7) {
                // For i = 1, c starts at 0x0100 and reaches 0x8000 after seven shifts; the eighth
                // shift truncates it to 0 and XORs in 0x1021, so entry 1 is 0x1021.
                c = if ((c and 0x8000u.toUShort()) != 0u.toUShort()) {
                    (c.toInt() shl 1).toUShort() xor POLYNOMIAL_CRC16
                } else {
                    (c.toInt() shl 1).toUShort()
                }
            }
            crc = crc.plus(c)
        }
        // This appends rather than replaces, so it relies on crc16 calling it only while the table
        // is empty.
        _crc16_table = _crc16_table.plus(crc)
    }


    fun crc16(buf: UByteArray, initvalue: UShort): UShort {
        val size: Int = buf.size

        var crc: UShort = initvalue

        if (_crc16_table.isEmpty()) {
            crc16GenTable()
        }

        if (size > 0) {
            for (i in 0 until size) {
                val tableIndex = ((crc.toUInt() shr 8) xor (buf[i].toUInt() and 0xffu)).toInt()
                crc = ((crc.toUInt() shl 8) xor
                        _crc16_table[tableIndex].toUInt()
                        ).toUShort()
            }
        }

        return (crc.toUInt() and 0xffffu xor 0u).toUShort()
    }

    fun crc32GenTable() {
        var c: UInt
        for (i in 0..255) {
            c = (i shl 24).toUInt()
            for (j in 0..7) {
                c = if ((c and 0x80000000u) != 0u) (c shl 1) xor POLYNOMIAL_CRC32 else (c shl 1)
            }
            // This also appends, so crc32 calls it only when the table is empty; entry 1 works out
            // to 0x04C11DB7.
            _crc32_table = _crc32_table.plus(c)
        }
    }

    fun crc32(buf: UByteArray, initvalue: UInt): UInt {
        val size: Int = buf.size

        var crc = initvalue

        if (_crc32_table.isEmpty()) {
            crc32GenTable()
        }

        if (size > 0) {
            for (i in 0 until size) {
                var tableIndex = ((crc shr 24) xor (buf[i].toUInt() and 0xffu))
                tableIndex = tableIndex and 0xffu
                crc = (crc shl 8) xor _crc32_table[tableIndex.toInt()]
            }
        }

        return crc xor 0u
    }

}
