/*
 * Precomputes a 256-entry table once, then folds each byte of a range through it to give a
 * standard CRC-32 as a signed Int.
 */
package com.norrilia.v3.fwupdate

/**
 * Pure-Kotlin CRC-32 (IEEE 802.3 reflected, polynomial 0xEDB88320).
 */
object Crc32 {
    private val TABLE: IntArray = IntArray(256).also { t ->
        for (i in 0 until 256) {
            var c = i
            for (k in 0 until 8) {
                c = if ((c and 1) != 0) ((c ushr 1) xor 0xEDB88320.toInt()) else (c ushr 1)
            }
            t[i] = c
        }
    }

    /** Compute CRC-32 over [data][offset..offset+length). */
    fun compute(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Int {
        var c = -1  // 0xFFFFFFFF
        val end = offset + length
        var i = offset
        while (i < end) {
            // Infix calls evaluate left to right, so this is (c xor byte) and 0xFF, which keeps
            // the table index within 0..255 even for negative bytes.
            c = TABLE[(c xor data[i].toInt() and 0xFF)] xor (c ushr 8)
            i++
        }
        return c.inv()  // ~c
    }
}
