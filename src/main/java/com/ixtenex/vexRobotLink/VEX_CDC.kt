/*
 * Defines the constants and small holder types used for VEX CDC messaging: header byte sequences,
 * status and NACK codes, command opcodes paired with expected reply lengths, and option and vendor
 * byte values. Each VEX_CDC instance carries mutable download settings, a last status byte and its
 * own VEX_CRC. The nested TYPES and ECMDS classes each pair their opcode constants with an
 * IsCommand check, and that check has to be kept in step with the constants by hand.
 */
package com.ixtenex.vexRobotLink

@OptIn(ExperimentalUnsignedTypes::class)
class VEX_CDC {
    /**
     * Each VEX_CDC owns a separate VEX_CRC, so lookup tables are built on this instance's first
     * checksum call.
     */
    var crcgen = VEX_CRC()

    var vex_version: UInt = 0u
    var file_version: UInt = 1u
    var downloadAddress: UInt = 0u
    var downloadTarget: UInt = 0u
    var downloadAutorun: UInt = 0u

    /**
     * Unsigned here, while the status constants are signed Byte, so compare using
     * lastStatus.toByte(); for example 0xFF is 255 here but -1 as STATUS_FAIL.
     */
    var lastStatus: UByte = 0u

    class vexcdc_writeOptions (
// write timeout
        var timeout:     Int, // msWriteTimeout
// number of reply bytes expected
        var replyBytes:  Int // byteWriteExpected
    )

    // general purpose class holds VEX CDC Message
    class vexcdc_message constructor(
        var data: UByteArray,
        var replyLength: Int,
    )

    // command struct for all CDC2 commands
    class vexcdc_type constructor(
        var cmd: UByte,
        var replyLength:Int,
    )

    companion object {
        // length of CDC1 Headers in bytes
        const val HEADERS_LENGTH = 4
        const val SYS_ADDRESS = 0
        const val USR_ADDRESS = 0

        const val J2000_EPOCH = 946684800
        /**
         * The user start is 0x400000 (4,194,304) bytes above the system start, which is twice
         * USER_FLASH_MAX_FILE_SIZE.
         */
        const val USER_FLASH_SYS_CODE_START = 0x3400000
        const val USER_FLASH_USR_CODE_START = 0x3800000
        /**
         * At a USER_PROG_CHUNK_SIZE of 4096, a file of this 2,097,152-byte maximum takes 512
         * chunks.
         */
        const val USER_FLASH_MAX_FILE_SIZE = 1024*1024*2

        const val FILE_TARGET_DDR: Byte = 0x0
        const val FILE_TARGET_QSPI: Byte = 0x1

        const val FILE_FUNC_SAVE: Byte = 0x1
        const val FILE_FUNC_READ: Byte = 0x2

        const val PRODUCT_V5_BRAIN: Byte = 0x10
        const val PRODUCT_V5_CTRLR: Byte = 0x11

        val HEADERS = ubyteArrayOf(0xC9u, 0x36u, 0xB8u, 0x47u)
        val HEADERR = ubyteArrayOf(0xAAu, 0x55u)

        // Response CDC commands
        const val STATUS_GOOD: Byte = 0x76.toByte()
        const val STATUS_WACK: Byte = 0xFE.toByte()
        const val STATUS_FAIL: Byte = 0xFF.toByte()
        /**
         * These are Short values above 0xFF, so none can equal a one-byte status.
         */
        const val STATUS_DISCONNECT: Short = 0x2FF
        const val STATUS_CONNECT_ERR: Short = 0x3FF
        const val STATUS_TIMEOUT: Short = 0x1FF

        // Sets the max chunk size for file writes.
        const val USER_PROG_CHUNK_SIZE = 4096
    }

    // CDC2 types
    class TYPES {
        companion object {
            val ACK = vexcdc_type(0x33u, 5)  // response for packet acknowledgement
            val QUERY1 = vexcdc_type(0x21u, 12+2)
            val SYSTEM_VERSION = vexcdc_type(0xA4u, 12)
            val USER_CDC = vexcdc_type(0x56u, 0)
        }

        /**
         * This is an instance method, so a TYPES object is needed to call it; it matches only the
         * four opcodes listed above, so any new constant must also be added here.
         */
        fun IsCommand(cmd: UByte): Boolean {
            return cmd.toInt().let {
                it == 0x33 ||
                        it == 0x21 ||
                        it == 0xA4 ||
                        it == 0x56
            }
        }
    }

    // expanded CDC2 types
    class ECMDS {
        companion object {
            val FILE_CTRL = vexcdc_type(0x10u, 8)
            val FILE_INIT = vexcdc_type(0x11u, 8)
            val FILE_EXIT = vexcdc_type(0x12u, 8)
            val FILE_WRITE = vexcdc_type(0x13u, 8)
            val FILE_READ = vexcdc_type(0x14u, 0)
            val FILE_LINK = vexcdc_type(0x15u, 8)
            val FILE_DIR = vexcdc_type(0x16u, 10)
            val FILE_DIR_ENTRY = vexcdc_type(0x17u, 57)
            val FILE_LOAD = vexcdc_type(0x18u, 8)
            val FILE_GET_INFO = vexcdc_type(0x19u, 57)
            val FILE_SET_INFO = vexcdc_type(0x1Au, 8)
            val FILE_ERASE = vexcdc_type(0x1Bu, 8)
            val FILE_USER_STAT = vexcdc_type(0x1Cu, 8)
            val SYS_STATUS = vexcdc_type(0x20u, 0xFFFF)
            val KEYVALUE_LOAD = vexcdc_type(0x2Eu, 0xFFFF)
            val KEYVALUE_SAVE = vexcdc_type(0x2Fu, 0xFFFF)
            val FACTORY_PING = vexcdc_type(0xF4u, 8)
            val FACTORY_PONG = vexcdc_type(0xF5u, 0xFFFF)
        }

        /**
         * Accepts 0x10 through 0x1C, plus 0x20 and 0xF4 to 0xF5; any opcode outside these returns
         * false.
         */
        fun IsCommand(cmd: UByte): Boolean {
            return cmd.toUInt().let {
                (it >= 0x10u && it <= 0x1Cu) ||
                        (it == 0x20u) ||
                        (it >= 0xF4u && it <= 0xF5u)
            }
        }
    }

    class CDC2_ACK_TYPES {
        companion object {
            const val CDC2_NACK: Byte = 0xFF.toByte()
            const val CDC2_ACK: Byte = 0x76.toByte()
            const val CDC2_NACK_PACKET_CRC: Byte = 0xCE.toByte()
            const val CDC2_NACK_ALIGN: Byte = 0xD6.toByte()
            const val CDC2_NACK_SIZE: Byte = 0xD1.toByte()
            const val CDC2_NACK_FILE: Byte = 0xD3.toByte()
            const val CDC2_NACK_CRC: Byte = 0xD2.toByte()
            const val CDC2_NACK_INIT: Byte = 0xD4.toByte()
            const val CDC2_NACK_FUNC: Byte = 0xD5.toByte()
            const val CDC2_NACK_ADDR: Byte = 0xD7.toByte()
            const val CDC2_NACK_CMD_LENGTH: Byte = 0xD0.toByte()
            const val CDC2_NACK_INCOMPLETE: Byte = 0xD8.toByte()
            const val CDC2_NACK_DIR_INDEX: Byte = 0xD9.toByte()
            const val CDC2_NACK_MAX_USER_FILES: Byte = 0xDA.toByte()
            const val CDC2_NACK_FILE_EXISTS: Byte = 0xDB.toByte()
            const val CDC2_NACK_FILE_SYS_FULL: Byte = 0xDC.toByte()
        }
    }

    class VID {
        companion object {
            const val USER: Byte = 0x01
            const val VEX: Byte = 0xF0.toByte()
            const val UNDEFINED: Byte = 0xF1.toByte()
            const val SYS: Byte = 0x0F
            /**
             * Device ids step by 8 from 0x10, so DEV3 is 0x10 + 2*8 = 0x20.
             */
            const val DEV1: Byte = 0x10
            const val DEV2: Byte = 0x18
            const val DEV3: Byte = 0x20
            const val DEV4: Byte = 0x28
            const val DEV5: Byte = 0x30
            const val DEV6: Byte = 0x38
            const val VEXVM: Byte = 0x40
        }
    }

    class OPTIONS {
        companion object {
            /**
             * Values repeat across groups (0x01, 0x80), so a byte alone cannot be mapped back to
             * one option name.
             */
            const val FILE_OVERWRITE: Byte = 0x01
            const val ERASE_AL_BNAME: Byte = 0x80.toByte()

            const val EXIT_RUN: Byte = 0x01
            const val EXIT_HALT: Byte = 0x03

            const val LOAD_STOP: Byte = 0x80.toByte()
        }
    }
}
