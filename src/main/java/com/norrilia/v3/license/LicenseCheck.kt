package com.norrilia.v3.license

import com.norrilia.v3.UsbBus

/**
 * Ties the `license` firmware reply to the verifier with a live `uid`
 * cross-check. Uses [UsbBus]'s synchronous port I/O.
 */
object LicenseCheck {
    private const val PRE_HANDSHAKE_DRAIN_MS = 80
    private const val WARMUP_PING_TIMEOUT_MS = 400
    private const val LICENSE_REPLY_TIMEOUT_MS = 1500
    private const val UID_REPLY_TIMEOUT_MS = 800

    /**
     * Verify the license on the currently-open port.
     *
     * [debugCorruptBlob] — when true, flips one bit of the returned blob's
     * signature before parsing; the verifier should fail the signature check.
     */
    fun verifyOnConnect(debugCorruptBlob: Boolean): LicenseVerifyResult {
        // Every later step uses the port, so a closed port reports Unavailable rather than
        // Unlicensed.
        if (UsbBus.port == null) return LicenseVerifyResult.Unavailable("port closed")
        // Pre-warm: drain any idle RX, then send a throwaway `ping` and wait
        // briefly for its reply before the real `license` command.
        UsbBus.drainPortSync(PRE_HANDSHAKE_DRAIN_MS)
        // The ping reply is read and discarded, and a failed write does not stop the check.
        if (UsbBus.writeCommandSync("ping")) UsbBus.readLineSync(WARMUP_PING_TIMEOUT_MS)

        // No reply maps to Unavailable, which keeps it distinct from a blob that fails checks.
        val hexReply = sendAndReadValue("license", LICENSE_REPLY_TIMEOUT_MS)
            ?: return LicenseVerifyResult.Unavailable("no reply to `license` (older firmware?)")

        val bytes = LicenseBlob.parseLicenseHex(hexReply)
            ?: run {
                // The reply landed but the hex is malformed — log a preview of the raw value.
                val preview = hexReply.trim().take(80)
                // The preview is capped at 80 characters so a long bad reply does not flood the
                // log.
                UsbBus.log("license: reply len=${hexReply.trim().length} (want ${LicenseBlob.SIZE * 2}) preview=$preview")
                return LicenseVerifyResult.Unlicensed("license reply not a ${LicenseBlob.SIZE * 2}-char hex string (got ${hexReply.trim().length})", null)
            }
        val effectiveBytes = if (debugCorruptBlob) {
            // Flip the low bit of the first signature byte (offset 20),
            // then recompute and fix the CRC so the blob is otherwise structurally
            // valid. This isolates the signature check as the failure point.
            val corrupted = bytes.copyOf()
            // This flips the low bit of the first signature byte at offset 20.
            corrupted[20] = (corrupted[20].toInt() xor 0x01).toByte()
            // Recompute CRC-16/CCITT-FALSE over bytes 0..83 and store at 84..85.
            val crc = Crc16Ccitt.compute(corrupted, 0, 84)
            // The CRC is written little-endian, low byte at 84, to match what parse reads.
            corrupted[84] = (crc and 0xFF).toByte()
            corrupted[85] = ((crc ushr 8) and 0xFF).toByte()
            corrupted
        } else {
            bytes
        }

        // The blob still goes through parse, so the structural checks apply to the corrupted copy
        // too.
        val parseResult = LicenseBlob.parse(effectiveBytes)
        return when (parseResult) {
            is LicenseBlob.ParseResult.Ok -> {
                val parsed = parseResult.parsed
                // Verify the signature.
                val sigOk = LicenseVerifier.verify(parsed)
                // uidHex gives uppercase, so the live reply is uppercased below before comparing.
                val signedUidHex = LicenseBlob.uidHex(parsed.uid)
                if (!sigOk) {
                    val reason = if (debugCorruptBlob)
                        "ECDSA verify failed (debug corrupt-blob on)"
                    else "ECDSA verify failed (bad signature or wrong key)"
                    return LicenseVerifyResult.Unlicensed(reason, signedUidHex)
                }

                // Cross-check the signed UID against the live UID from `uid`.
                val uidReply = sendAndReadValue("uid", UID_REPLY_TIMEOUT_MS)
                    ?: return LicenseVerifyResult.Unavailable("no reply to `uid` (could not cross-check blob)")
                val liveHex = uidReply.trim().uppercase()
                if (liveHex != signedUidHex) {
                    return LicenseVerifyResult.Unlicensed(
                        reason = "blob UID $signedUidHex != live UID $liveHex (blob from another board?)",
                        uidHex = signedUidHex
                    )
                }

                return LicenseVerifyResult.Verified(signedUidHex)
            }
            is LicenseBlob.ParseResult.Fail ->
                return LicenseVerifyResult.Unlicensed("blob structural check failed: ${parseResult.reason}", null)
        }
    }

    /**
     * Sends [cmd] and returns the reply with the "key=" prefix the firmware
     * adds stripped (e.g. `license=5D99...` -> `5D99...`). Returns null when
     * the write fails, no line arrives, or the reply has no "key=" prefix.
     */
    private fun sendAndReadValue(cmd: String, timeoutMs: Int): String? {
        // Draining before each command keeps a stale line, such as a late ping reply, from being
        // read as this command's reply.
        UsbBus.drainPortSync(PRE_HANDSHAKE_DRAIN_MS)
        if (!UsbBus.writeCommandSync(cmd)) return null
        val line = UsbBus.readLineSync(timeoutMs) ?: return null
        val eq = line.indexOf('=')
        // eq > 0 requires a non-empty key, so "=abc" gives null while "license=" gives an empty
        // string.
        return if (eq > 0) line.substring(eq + 1) else null
    }
}
