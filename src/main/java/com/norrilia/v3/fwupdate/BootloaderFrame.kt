package com.norrilia.v3.fwupdate

/**
 * Bootloader frame codec. Frame format (little-endian where multi-byte):
 *
 *   SOF        : 2 bytes (0x5A 0xA5)
 *   CMD        : 1 byte  (high bit set on response)
 *   Sequence   : 1 byte
 *   Length     : 2 bytes (LE, payload length only)
 *   Data       : Length bytes
 *   CRC32      : 4 bytes (LE, over CMD..Length..Data)
 *
 * Responses add a leading 1-byte Status before Data. Length includes the Status byte.
 */
object BootloaderFrame {
    /**
     * Two SOF bytes, then CMD, SEQ and two length bytes; the CRC starts at index 2, so it never
     * covers the SOF.
     */
    private const val HEADER_LEN = 6   // SOF + CMD + SEQ + LEN(2)
    private const val CRC_LEN = 4

    /** Encode a command and payload into a complete frame ready to send. */
    fun pack(cmd: Int, seq: Int, payload: ByteArray): ByteArray {
        require(payload.size <= BootloaderCommands.MAX_PAYLOAD_BYTES) {
            "payload too large: ${payload.size}"
        }
        val out = ByteArray(HEADER_LEN + payload.size + CRC_LEN)
        out[0] = BootloaderCommands.SOF_0
        out[1] = BootloaderCommands.SOF_1
        out[2] = (cmd and 0xFF).toByte()
        out[3] = (seq and 0xFF).toByte()
        // Length is little-endian: a 256-byte payload writes 0x00 then 0x01, giving a 266-byte
        // frame.
        out[4] = (payload.size and 0xFF).toByte()
        out[5] = ((payload.size ushr 8) and 0xFF).toByte()
        System.arraycopy(payload, 0, out, HEADER_LEN, payload.size)
        // This is the same span the decoder checks: CMD, SEQ, length and payload, i.e. 4 +
        // payload.size bytes.
        val crc = Crc32.compute(out, 2, HEADER_LEN - 2 + payload.size)
        val crcOffset = HEADER_LEN + payload.size
        out[crcOffset + 0] = (crc and 0xFF).toByte()
        out[crcOffset + 1] = ((crc ushr 8) and 0xFF).toByte()
        out[crcOffset + 2] = ((crc ushr 16) and 0xFF).toByte()
        out[crcOffset + 3] = ((crc ushr 24) and 0xFF).toByte()
        return out
    }

    sealed interface DecodeError {
        data object NeedMoreBytes : DecodeError
        data class BadSof(val byte0: Int, val byte1: Int) : DecodeError
        data class BadCrc(val computed: Int, val received: Int) : DecodeError
        data object EmptyPayload : DecodeError
    }

    /**
     * Parse the first frame from [buf] using indices [offset .. offset+available).
     * Returns the decoded frame and bytes consumed, or a [DecodeError].
     * Array indices are always absolute; [offset] is the byte where parsing starts.
     */
    fun tryDecode(buf: ByteArray, offset: Int, available: Int): DecodeResult {
        // NeedMoreBytes means keep the bytes and retry once more arrive; nothing is consumed.
        if (available < HEADER_LEN) return DecodeResult.Err(DecodeError.NeedMoreBytes)
        val b0 = buf[offset].toInt() and 0xFF
        val b1 = buf[offset + 1].toInt() and 0xFF
        // BadSof reports no consumed count, so the caller decides how far to skip before retrying.
        if (b0 != 0x5A || b1 != 0xA5) return DecodeResult.Err(DecodeError.BadSof(b0, b1))
        val cmd = buf[offset + 2].toInt()
        val seq = buf[offset + 3].toInt() and 0xFF
        val len = (buf[offset + 4].toInt() and 0xFF) or ((buf[offset + 5].toInt() and 0xFF) shl 8)
        val total = HEADER_LEN + len + CRC_LEN
        // No upper bound is applied to len here, so a frame may need up to 65545 buffered bytes.
        if (available < total) return DecodeResult.Err(DecodeError.NeedMoreBytes)
        val payloadStart = offset + HEADER_LEN
        val crcOffset = payloadStart + len
        val received = (buf[crcOffset + 0].toInt() and 0xFF) or
            ((buf[crcOffset + 1].toInt() and 0xFF) shl 8) or
            ((buf[crcOffset + 2].toInt() and 0xFF) shl 16) or
            ((buf[crcOffset + 3].toInt() and 0xFF) shl 24)
        // buf[offset+2 .. offset+HEADER_LEN+len) = cmd + seq + len + payload
        val computed = Crc32.compute(buf, offset + 2, len + HEADER_LEN - 2)
        if (computed != received) return DecodeResult.Err(DecodeError.BadCrc(computed, received))
        // This runs after the CRC check, so EmptyPayload marks an intact frame that lacks the
        // status byte.
        if (len < 1) return DecodeResult.Err(DecodeError.EmptyPayload)
        val status = buf[payloadStart].toInt() and 0xFF
        val data = ByteArray(len - 1)
        System.arraycopy(buf, payloadStart + 1, data, 0, data.size)
        // cmd was sign-extended from its byte; masking with 0x7F drops both that and RESPONSE_BIT,
        // e.g. 0x91 becomes 0x11.
        return DecodeResult.Ok(Response(cmd and 0x7F, seq, status, data), total)
    }

    data class Response(
        val cmd: Int,
        val seq: Int,
        val status: Int,
        val data: ByteArray,
    )

    sealed interface DecodeResult {
        data class Ok(val frame: Response, val consumed: Int) : DecodeResult
        data class Err(val error: DecodeError) : DecodeResult
    }
}
