package com.norrilia.v3.license

/**
 * CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection, no xorout).
 * Used for the CRC stored in the license blob.
 * Test vector: b"123456789" → 0x29B1.
 */
object Crc16Ccitt {
    fun compute(data: ByteArray, offset: Int, length: Int): Int {
        var crc = 0xFFFF
        val end = offset + length
        var i = offset
        while (i < end) {
            // The byte goes into the high 8 bits because this CRC is unreflected and processes
            // each byte MSB-first.
            crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
            repeat(8) {
                val shifted = crc shl 1
                crc = if (crc and 0x8000 != 0) shifted xor 0x1021 else shifted
                // Masking after every shift keeps crc a 16-bit value between steps.
                crc = crc and 0xFFFF
            }
            i++
        }
        return crc and 0xFFFF
    }
}
