package com.norrilia.v3.fwupdate

/**
 * A parsed .kdfw firmware image. Layout (little-endian):
 *
 *   "KDFW"            : 4 bytes
 *   format            : u8 (= 1)
 *   major/minor/patch : u8 each
 *   header length     : u32
 *   ciphertext length : u32
 *   signature length  : u32
 *   CRC-32            : u32 ([Crc32] over header + ciphertext + signature)
 *   header | ciphertext | signature
 *
 * The three parts are sent to the bootloader as they are; the app never decrypts or verifies
 * the signature itself.
 */
class KdfwFile(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val header: ByteArray,
    val ciphertext: ByteArray,
    val signature: ByteArray,
) {
    class ParseError(message: String) : Exception(message)

    /** Bytes sent to the bootloader: the three parts, without the preamble. */
    val totalSize: Int get() = header.size + ciphertext.size + signature.size

    val versionString: String get() = "$major.$minor.$patch"

    companion object {
        private const val FORMAT = 1
        private const val PREAMBLE_LEN = 24
        private val MAGIC = byteArrayOf('K'.code.toByte(), 'D'.code.toByte(), 'F'.code.toByte(), 'W'.code.toByte())

        fun parse(bytes: ByteArray): KdfwFile {
            if (bytes.size < PREAMBLE_LEN) throw ParseError("file too short (${bytes.size} bytes)")
            if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC)) throw ParseError("not a .kdfw file (bad magic)")
            val format = bytes[4].toInt() and 0xFF
            if (format != FORMAT) throw ParseError("unsupported .kdfw format $format")
            // Lengths are read as unsigned and summed as Long, so a huge field cannot wrap around.
            val headerLen = u32(bytes, 8)
            val cipherLen = u32(bytes, 12)
            val sigLen = u32(bytes, 16)
            if (PREAMBLE_LEN + headerLen + cipherLen + sigLen != bytes.size.toLong()) {
                throw ParseError("part lengths $headerLen + $cipherLen + $sigLen do not match the file size ${bytes.size}")
            }
            val expected = u32(bytes, 20).toInt()
            val computed = Crc32.compute(bytes, PREAMBLE_LEN)
            if (computed != expected) {
                throw ParseError("CRC mismatch: file says 0x%08X, content is 0x%08X".format(expected, computed))
            }
            val h = PREAMBLE_LEN + headerLen.toInt()
            val c = h + cipherLen.toInt()
            return KdfwFile(
                major = bytes[5].toInt() and 0xFF,
                minor = bytes[6].toInt() and 0xFF,
                patch = bytes[7].toInt() and 0xFF,
                header = bytes.copyOfRange(PREAMBLE_LEN, h),
                ciphertext = bytes.copyOfRange(h, c),
                signature = bytes.copyOfRange(c, bytes.size),
            )
        }

        private fun u32(b: ByteArray, at: Int): Long =
            (b[at].toLong() and 0xFF) or
                ((b[at + 1].toLong() and 0xFF) shl 8) or
                ((b[at + 2].toLong() and 0xFF) shl 16) or
                ((b[at + 3].toLong() and 0xFF) shl 24)
    }
}
