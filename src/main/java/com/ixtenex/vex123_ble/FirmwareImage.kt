/*
 * Parses Intel HEX firmware text into one contiguous byte image and prepares it for transfer in
 * blocks. The init block runs parseLines, then derives len in 4-byte flash words, computes crc0
 * over the image with crc16, and calls resetProgress, so each step depends on fields the previous
 * one set. Callers then read header payloads from imgIdentifyRequestData or imgIdRequestData and
 * pull image chunks with nextBlock, block(blockNum) or block(blockNum, blockSize). iBlocks and
 * lastBlock carry transfer progress between those calls.
 */
package com.ixtenex.vex123_ble

import android.util.Log

@OptIn(ExperimentalUnsignedTypes::class)
class FirmwareImage(hexString: String) {

    val TAG = "FirmwareImage"

   /**
    * Byte address of the first DATA record, while addr holds that address divided by 4.
    */
   var imgBaseAddr = 0u
   /**
    * Set false when parsing returns false or no image bytes were read.
    */
   var AllGood = false

   var len = 0
   var ver = 0
   var addr = 0u
   var crc1 = 0
   var crc0 = 0
   val uid = ubyteArrayOf('E'.code.toUByte(), 'E'.code.toUByte(), 'E'.code.toUByte(), 'E'.code.toUByte())

   var imgType = FirmwareImage.ImgType.EFL_OAD_IMG_TYPE_NONE

    /**
     * Image bytes in record order, with 0xFF filler for forward address gaps; every block and
     * header method reads from it.
     */
    var data = UByteArray(0)

    val OAD_BLOCK_SIZE = 16
    val HAL_FLASH_WORD_SIZE = 4

    /**
     * iBlocks is the next block number for nextBlock; nBlocks is how many 16-byte blocks
     * block(blockNum) will serve.
     */
    var iBlocks = 0
    var nBlocks = 0

    private fun generateLines(str: String): List<String> {
        return str.lines().filter {
            it.isNotEmpty()
        }
    }

    private fun parseLines(lines: List<String>): Boolean {
        var address: UInt
        var baseAddress: UInt = 0u
        var oldAddress: UInt? = null
        var newAddress: UInt? = null


        for (line in lines) {
            // Fixed Intel HEX positions: index 0 is the start colon, 1..2 the byte count, 3..6 the
            // 16-bit offset, 7..8 the record type, and data starts at 9.
            val count = line.slice(1..2).toInt(16)

            val recordTypeRaw = line.slice(7..8).toInt(16)
            val recordType = RecordType.fromValue(recordTypeRaw)

            // Any record type other than EOF, EXT_LIN_ADDR and DATA, including an unknown code,
            // makes the whole parse return false.
            when (recordType) {
                RecordType.EOF -> {

                }

                RecordType.EXT_LIN_ADDR -> {
                    val upperAddr = line.slice(9..12).toInt(16)
                    address = upperAddr.toUInt()

                    // Example: upper address 0x0001 gives base 0x10000, so a later DATA offset
                    // 0x0010 lands at 0x10010.
                    baseAddress = address shl 16
                }

                RecordType.DATA -> {
                    val offset = line.slice(3..6).toInt(16)
                    val recordAddr: UInt = offset.toUInt() + baseAddress
                    oldAddress = newAddress
                    newAddress = recordAddr

                    // Only the first DATA record sets addr and imgBaseAddr; for example, first
                    // address 0x10010 gives addr 0x4004.
                    if (oldAddress == null) {
                        addr = newAddress / 4u
                        imgBaseAddr = newAddress
                    }

                    // Fill in the gap
                    if ((oldAddress != null) && (oldAddress < newAddress)) {
                        // Example: a previous record ending at 0x110 and the next one starting at
                        // 0x120 add 16 bytes of 0xFF; a record that does not move forward is
                        // appended with no filler.
                        val length = (newAddress - oldAddress).toInt()
                        var fillerBytes = UByteArray(length)
                        for (index in 0..length-1) {
                            fillerBytes[index] = 0xffu
                        }
                        data += fillerBytes
                    }

                    // The data spans count bytes, which is count*2 hex characters from index 9;
                    // the characters after them are not read.
                    val hexString = line.slice(9..8+(count*2))
                    val readData = hexString.hexStringToByteArray().asUByteArray()


                    data += readData
                    // newAddress becomes the end of this record so the next record's start can be
                    // compared against it.
                    newAddress = newAddress + readData.size.toUInt()
                }

                else -> return false
            }
        }

        if (data.size > 19) {
            // Byte 18 of the image holds the image type; values that match no entry map to
            // EFL_OAD_IMG_TYPE_NONE.
            val imgTypeRaw = data[18]

            this.imgType = ImgType(imgTypeRaw.toInt())
        }

        return true
    }

    fun resetProgress() {
        iBlocks = 0;
        // Each 16-byte block spans four 4-byte words, so nBlocks = len / 4; for example, 1024
        // bytes give len 256 and 64 blocks.
        nBlocks = len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE)
    }

    private fun calcImageCRC(pageStart: Int, data: UByteArray): Int {
        val HAL_FLASH_PAGE_SIZE = 4096

        var crc: Int = 0

        var addr = pageStart * HAL_FLASH_PAGE_SIZE
        val len = len // image len in flash words
        // Example: len 300 words gives pageCount 0 and crcEval 1200, so bytes 4..1199 of page 0
        // feed the CRC before two zero bytes close it.
        val pageCount = len / (HAL_FLASH_PAGE_SIZE / HAL_FLASH_WORD_SIZE)
        val crcEval = (len - pageCount * (HAL_FLASH_PAGE_SIZE / HAL_FLASH_WORD_SIZE)) * HAL_FLASH_WORD_SIZE // last page end
        val pageCrc = pageStart
        val pageEnd = pageCrc + pageCount // last page

        // An empty image yields -1 instead of a CRC.
        if (data.isEmpty()) {
            return -1
        }

        for (page in pageCrc..pageEnd) {
            var i = 0
            while (i < HAL_FLASH_PAGE_SIZE) {
                // i += 3 plus the loop's ++i moves past bytes 0 to 3 of the first page.
                if (page == pageCrc && i == 0) {
                    // Skip the CRC field at the start of the image
                    i += 3
                } else {
                    if (page == pageEnd && i == crcEval) {
                        // Finish the CRC with two zero bytes
                        crc = crc16(crc, 0x00)

                        crc = crc16(crc, 0x00)
                        return crc
                    }

                    crc = crc16(crc, data[addr + i].toInt())
                }
                ++i
            }

            // addr restarts at the first byte of the next page.
            addr = (page + 1) * HAL_FLASH_PAGE_SIZE
        }

        return crc
    }

    /*
    Parse our and prepare image indentification request data. The indentify payload is
    defined in the defined as img_hdr_t format. Hex file contains the data for the
    identify payload
    @return the prepared image indentify data
     */
    fun imgIdentifyRequestData(): UByteArray {

        // Builds a 16-byte little-endian header: crc0, crc1, ver, len, the four uid bytes, the low
        // 16 bits of addr, the image type, then one 0xFF byte.
        var buffer = UByteArray(0)

        // img_hdr_t
        buffer += crc0.and(0xff).toUByte()
        buffer += crc0.shr(8).and(0xff).toUByte()

        // this.crc1
        buffer += crc1.and(0xff).toUByte()
        buffer += crc1.shr(8).and(0xff).toUByte()

        // Version
        buffer += ver.and(0xff).toUByte()
        buffer += ver.shr(8).and(0xff).toUByte()

        // Len
        buffer += len.and(0xff).toUByte()
        buffer += len.shr(8).and(0xff).toUByte()

        buffer += uid[0]
        buffer += uid[1]
        buffer += uid[2]
        buffer += uid[3]

        // Image Start Address
        buffer += addr.and(0xFFu).toUByte()
        buffer += addr.shr(8).and(0xFFu).toUByte()

        // Image Type
        buffer += imgType.rawValue.and(0xff).toUByte()

        // Reserved
        buffer += 0xFFu.toUByte()

        return buffer
    }

    /*
    Initiliaze and parse a supplied image hex string
     */
    init {
        // Order matters: len needs the parsed data, calcImageCRC reads len, and resetProgress
        // derives nBlocks from len.
        AllGood = parseLines(generateLines(hexString));
        if (data.size == 0) { AllGood = false; }

        len = data.size / HAL_FLASH_WORD_SIZE; // image len in flash words
        crc1 = 0xffff;

        crc0 = calcImageCRC(0, data);

        resetProgress();
    }

    /*
    Get the next image payload block
    @return the next image block
     */
    fun nextBlock(): UByteArray? {
        // block() also sets iBlocks to the requested number, so the increment here points at the
        // following block.
        val block = block(iBlocks)
        iBlocks += 1

        return block
    }

    /*
     Get the specified block number
     @return the specified image block
     */
    fun block(blockNum: Int): UByteArray? {
        // Returns null once every block below nBlocks has been requested.
        if (blockNum >= nBlocks) {
            return null
        }
        this.iBlocks = blockNum


        // Layout: bytes 0..1 hold the block number little-endian, bytes 2..3 stay zero, bytes
        // 4..19 hold image data; for example, block 3 copies image bytes 48..63.
        var block = UByteArray(4 + OAD_BLOCK_SIZE)

        // Prepare block header (block number)
        block[0] = blockNum.and(0xff).toUByte()
        block[1] = blockNum.shr(8).and(0xff).toUByte()

        // Copy next block of image data
        val blockStart = OAD_BLOCK_SIZE * blockNum
        val blockEnd = (OAD_BLOCK_SIZE * blockNum) + OAD_BLOCK_SIZE
        data.sliceArray(blockStart until blockEnd).copyInto(block, 4, 0, blockEnd - blockStart)


        return block
    }

    var lastBlock = false
    fun block(blockNum: Int, blockSize: Int): UByteArray? {
        if (lastBlock) {
            return null
        }

        // Each block carries blockSize - 4 image bytes; for example, blockSize 244 makes block 2
        // start at byte 480.
        val blockStart = blockNum * (blockSize - 4);
        var blockEnd = blockStart + (blockSize - 4);
        // Example: 1000 image bytes with 240-byte payloads make block 4 end at 1000 and carry 40
        // bytes; lastBlock is set, so later calls return null.
        if (blockEnd > data.size) {
            blockEnd = data.size
            lastBlock = true
        }

        var r = IntRange(blockStart, blockEnd - 1)
        var block = UByteArray(4 + r.count())


        // Prepare block header (block number)
        block[0] = blockNum.and(0xff).toUByte()
        block[1] = blockNum.shr(8).and(0xff).toUByte()
        block[2] = blockNum.shr(16).and(0xff).toUByte()
        block[3] = blockNum.shr(24).and(0xff).toUByte()


        data.sliceArray(r).copyInto(block, 4, 0, r.count())


        return block
    }

    fun printHdr() {
        Log.d(TAG, "FwUpdateActivity_CC26xx ImgHdr.len = ${this.len} ")
        Log.d(TAG, "FwUpdateActivity_CC26xx ImgHdr.ver = ${this.ver}")
        Log.d(TAG, "FwUpdateActivity_CC26xx ImgHdr.imgType = ${this.imgType.toString()}")
        Log.d(TAG, "FwUpdateActivity_CC26xx ${imgIdentifyRequestData().toString()}")

    }

    // Builds the image identification request from the header fields of the image data
    fun imgIdRequestData(): UByteArray {
        // Assembles 22 bytes from fixed image offsets: 0..7, 12..13, 16..19 and 24..27 fill buffer
        // bytes 0..17, and bytes 18..21 come from imgBaseAddr for persistent images or from image
        // bytes 32..35 otherwise.
        var buffer = UByteArray(22)

        var range = data.sliceArray(IntRange(0, 7))
        range.copyInto(buffer, 0, 0, range.size)

        range = data.sliceArray(IntRange(12, 13))
        range.copyInto(buffer, 8, 0, range.size)

        range = data.sliceArray(IntRange(16, 19))
        range.copyInto(buffer, 10, 0, range.size)

        // skip len

        range = data.sliceArray(IntRange(24, 27))
        range.copyInto(buffer, 14, 0, range.size)

        if(this.imgType == ImgType.EFL_OAD_IMG_TYPE_PERIST) {
            buffer[18] = PuckUtils.UInt32toBytes(imgBaseAddr.toInt())[0]
            buffer[19] = PuckUtils.UInt32toBytes(imgBaseAddr.toInt())[1]
            buffer[20] = PuckUtils.UInt32toBytes(imgBaseAddr.toInt())[2]
            buffer[21] = PuckUtils.UInt32toBytes(imgBaseAddr.toInt())[3]
        } else {
            range = data.sliceArray(IntRange(32, 35))
            range.copyInto(buffer, 18, 0, range.size)
        }


        return buffer
    }

    private fun crc16(crc: Int, value: Int): Int {
        var crc = crc
        var value = value
        var shift = false
        // Shifts the 8 bits of value into the CRC, most significant bit first, and xors 0x1021
        // whenever bit 0x8000 was set before the shift.
        for (i in 0..7) {
            shift = (crc and 0x8000) == 0x8000
            crc = crc shl 1
            if ((value and 0x80) == 0x80) {
                crc = crc or 0x1
            }
            if (shift) {
                crc = crc xor 0x1021
            }
            value = value shl 1
        }
        return crc
    }



    enum class RecordType(value: Int) {
        DATA(0x00),
        EOF(0x01),
        EXT_SEG_ADDR(0x02),
        START_SEG_ADDR(0x03),
        EXT_LIN_ADDR(0x04),
        START_LIN_ADDR(0x05);

        companion object {
            /**
             * Returns null for codes above 0x05, which parseLines treats as a failure.
             */
            fun fromValue(value: Int): RecordType? {
                return when (value) {
                    0x00 -> DATA
                    0x01 -> EOF
                    0x02 -> EXT_SEG_ADDR
                    0x03 -> START_SEG_ADDR
                    0x04 -> EXT_LIN_ADDR
                    0x05 -> START_LIN_ADDR
                    else -> null
                }
            }
        }
    }

    enum class ImgType(val rawValue: Int) {
        EFL_OAD_IMG_TYPE_PERIST(0x0),
        EFL_OAD_IMG_TYPE_APP(0x1),
        EFL_OAD_IMG_TYPE_NONE(0xff);

        companion object {
            /**
             * Unmatched raw values fall back to EFL_OAD_IMG_TYPE_NONE.
             */
            operator fun invoke(rawValue: Int) = values().firstOrNull { it.rawValue == rawValue } ?: EFL_OAD_IMG_TYPE_NONE
        }
    }
}

@OptIn(ExperimentalUnsignedTypes::class)
fun String.hexStringToByteArray(): ByteArray {
    // Reads two characters per byte, the first as the high nibble; for example, "A3" gives 0xA3,
    // stored as the signed byte -93. The lookup uses HEX_CHARS, which lists only uppercase digits.
    val result = ByteArray(length / 2)

    for (i in 0 until length step 2) {
        val firstIndex = HEX_CHARS.indexOf(this[i]);
        val secondIndex = HEX_CHARS.indexOf(this[i + 1]);
        val octet = firstIndex.shl(4).or(secondIndex)
        result[i.shr(1)] = octet.toByte()
    }

    return result
}

private val HEX_CHARS = "0123456789ABCDEF"
