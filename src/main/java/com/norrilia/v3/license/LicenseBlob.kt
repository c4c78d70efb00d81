package com.norrilia.v3.license

import kotlin.text.Charsets

/**
 * Parser for the 86-byte versioned license blob returned by the `license`
 * firmware command.
 *
 * Offset  Size  Field
 *      0     4  magic = "KDLC"
 *      4     1  format_version (= FORMAT_VERSION)
 *      5     3  reserved (not checked)
 *      8    12  uid
 *     20    64  signature (raw IEEE P-1363 r||s for ECDSA P-256)
 *     84     2  crc16 (little-endian) = CRC-16/CCITT-FALSE over bytes 0-83
 *
 * The signed preimage is: "KDLIC1" (ASCII, 6 bytes) || uid (12 bytes) = 18 bytes.
 */
object LicenseBlob {
    const val SIZE = 86
    private const val FORMAT_VERSION: Byte = 1

    private val MAGIC = byteArrayOf('K'.code.toByte(), 'D'.code.toByte(), 'L'.code.toByte(), 'C'.code.toByte())
    private val CONTEXT_PREFIX = "KDLIC1".toByteArray(Charsets.US_ASCII) // 6 bytes
    private val HEX = "0123456789ABCDEF".toCharArray()

    const val UID_LEN = 12
    const val SIG_LEN = 64
    const val CRC_OFFSET = 84

    enum class ParseFailure { WrongSize, MagicMismatch, UnsupportedVersion, CrcMismatch }

    data class Parsed(val uid: ByteArray, val signature: ByteArray, val signedPreimage: ByteArray)

    sealed class ParseResult {
        data class Ok(val parsed: Parsed) : ParseResult()
        data class Fail(val reason: ParseFailure) : ParseResult()
    }

    fun parse(blob: ByteArray): ParseResult {
        // The size check comes first so every fixed offset read below is in bounds.
        if (blob.size != SIZE) return ParseResult.Fail(ParseFailure.WrongSize)

        for (i in MAGIC.indices) {
            if (blob[i] != MAGIC[i]) return ParseResult.Fail(ParseFailure.MagicMismatch)
        }
        if (blob[4] != FORMAT_VERSION) return ParseResult.Fail(ParseFailure.UnsupportedVersion)

        // The CRC is stored little-endian, so bytes 84=0x34, 85=0x12 give 0x1234.
        val expectedCrc = (blob[CRC_OFFSET].toInt() and 0xFF) or
            ((blob[CRC_OFFSET + 1].toInt() and 0xFF) shl 8)
        // The CRC covers bytes 0-83, including the unchecked reserved bytes, and is checked before
        // any field is copied out.
        val computedCrc = Crc16Ccitt.compute(blob, 0, CRC_OFFSET)
        if (expectedCrc != computedCrc) return ParseResult.Fail(ParseFailure.CrcMismatch)

        val uid = blob.copyOfRange(8, 8 + UID_LEN)
        val sig = blob.copyOfRange(20, 20 + SIG_LEN)
        // The preimage is the 6-byte prefix followed by the 12-byte uid, 18 bytes in total.
        val preimage = ByteArray(CONTEXT_PREFIX.size + UID_LEN).also { out ->
            CONTEXT_PREFIX.copyInto(out, 0, 0, CONTEXT_PREFIX.size)
            uid.copyInto(out, CONTEXT_PREFIX.size, 0, UID_LEN)
        }
        return ParseResult.Ok(Parsed(uid, sig, preimage))
    }

    /** Uppercase hex for a UID (e.g. bytes 0x5D, 0x99 → "5D99"). */
    fun uidHex(uid: ByteArray): String {
        val sb = StringBuilder(uid.size * 2)
        for (b in uid) {
            // The mask is needed because toInt sign-extends: 0x9D becomes -99, shr 4 gives -7, and
            // masking with 0xF gives 9.
            sb.append(HEX[(b.toInt() shr 4) and 0xF])
            sb.append(HEX[b.toInt() and 0xF])
        }
        return sb.toString()
    }

    /**
     * Parse a UID hex string (12 bytes hex) into raw bytes. Returns
     * null on malformed hex or wrong length. Accepts uppercase, lowercase,
     * and mixed case. No separators.
     */
    fun parseUidHex(hex: String): ByteArray? {
        // Only outer whitespace is trimmed; any inner separator fails hexNybble and yields null.
        val cleaned = hex.trim()
        // Exactly 24 characters are accepted for 12 bytes.
        if (cleaned.length != UID_LEN * 2) return null
        val out = ByteArray(UID_LEN)
        for (i in 0 until UID_LEN) {
            val hi = hexNybble(cleaned[i * 2]) ?: return null
            val lo = hexNybble(cleaned[i * 2 + 1]) ?: return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /**
     * Parse a `license` reply's value (172 hex chars) into the 86-byte blob.
     * Returns null on malformed hex or wrong length.
     */
    fun parseLicenseHex(hex: String): ByteArray? {
        val cleaned = hex.trim()
        // Exactly 172 characters are accepted for the 86-byte blob.
        if (cleaned.length != SIZE * 2) return null
        val out = ByteArray(SIZE)
        for (i in 0 until SIZE) {
            val hi = hexNybble(cleaned[i * 2]) ?: return null
            val lo = hexNybble(cleaned[i * 2 + 1]) ?: return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /**
     * A null here makes the whole parse return null rather than a partial array.
     */
    private fun hexNybble(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> null
    }
}
