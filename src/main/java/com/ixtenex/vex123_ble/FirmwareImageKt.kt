package com.ixtenex.vex123_ble

/**
 * Two characters make one byte, high nibble first, e.g. "1F" gives 0x1F.
 */
@OptIn(ExperimentalUnsignedTypes::class)
fun String.hexStringToByteArray(): ByteArray {
    val result = ByteArray(length / 2)

    for (i in 0 until length step 2) {
        val firstIndex = HEX_CHARS.indexOf(this[i]);
        val secondIndex = HEX_CHARS.indexOf(this[i + 1]);
        val octet = firstIndex.shl(4).or(secondIndex)
        // Character pair i, i+1 fills byte i/2, e.g. characters 4..5 fill byte 2.
        result[i.shr(1)] = octet.toByte()
    }

    return result
}

private val HEX_CHARS = "0123456789ABCDEF"
