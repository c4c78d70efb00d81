package com.norrilia.v3.license

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.NamedParameterSpec

/**
 * ECDSA P-256 + SHA-256 verifier. Signature format is raw IEEE P-1363
 * (r||s, 64 bytes); JCA's default is DER so we convert before verifying.
 */
object LicenseVerifier {

    fun verify(parsed: LicenseBlob.Parsed): Boolean {
        // Any exception, from key decoding, a require, or the provider, makes verify return false,
        // the same as a bad signature.
        return try {
            val publicKey = decodeRawP256(LicensePublicKey.RAW)
            val derSig = rawToDer(parsed.signature)
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey)
            sig.update(parsed.signedPreimage)
            sig.verify(derSig)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Decode a 64-byte raw P-256 public key (X || Y) into a
     * java.security.PublicKey. Probes for NamedParameterSpec first; both
     * paths build the key from "secp256r1" parameters via AlgorithmParameters.
     */
    private fun decodeRawP256(raw: ByteArray): PublicKey {
        require(raw.size == 64) { "raw P-256 point must be 64 bytes (got ${raw.size})" }
        val xRaw = BigInteger(1, raw.copyOfRange(0, 32))
        val yRaw = BigInteger(1, raw.copyOfRange(32, 64))
        val ecPoint = java.security.spec.ECPoint(xRaw, yRaw)

        // Path 1: NamedParameterSpec available
        try {
            NamedParameterSpec("secp256r1")
            return decodeViaAlgorithmParameters(ecPoint)
        } catch (_: Throwable) {
            // fall through
        }

        // Path 2: AlgorithmParameters fallback
        return decodeViaAlgorithmParameters(ecPoint)
    }

    private fun decodeViaAlgorithmParameters(ecPoint: java.security.spec.ECPoint): PublicKey {
        val params = java.security.AlgorithmParameters.getInstance("EC")
        params.init(java.security.spec.ECGenParameterSpec("secp256r1"))
        // The curve parameters come from the provider by the name secp256r1.
        val ecParamSpec = params.getParameterSpec(java.security.spec.ECParameterSpec::class.java)
        val pubSpec = java.security.spec.ECPublicKeySpec(ecPoint, ecParamSpec)
        return KeyFactory.getInstance("EC").generatePublic(pubSpec)
    }

    /**
     * Convert IEEE P-1363 raw (r||s, 32+32 bytes, big-endian) to ASN.1 DER
     * `SEQUENCE { INTEGER r, INTEGER s }` which JCA's "SHA256withECDSA"
     * verify expects.
     */
    private fun rawToDer(raw: ByteArray): ByteArray {
        // A wrong length throws here, which verify turns into false.
        require(raw.size == 64) { "raw ECDSA signature must be 64 bytes (got ${raw.size})" }
        val r = encodeInteger(raw.copyOfRange(0, 32))
        val s = encodeInteger(raw.copyOfRange(32, 64))
        val body = r + s
        // INTEGER tag = 0x02; SEQUENCE tag = 0x30. Lengths < 128 for P-256, so single-byte
        // lengths suffice.
        val seq = byteArrayOf(0x30.toByte(), body.size.toByte()) + body
        return seq
    }

    /**
     * Encode a big-endian unsigned integer fragment as a DER INTEGER.
     * Strips leading zero bytes (keeping at least one byte), prepends
     * 0x00 if the MSB has the high bit set (to keep the int positive).
     */
    private fun encodeInteger(bytes: ByteArray): ByteArray {
        var start = 0
        // The loop stops one byte short of the end, so at least one byte always remains; 00 00 7F…
        // trims to 7F….
        while (start < bytes.size - 1 && bytes[start] == 0.toByte()) start++
        val trimmed = bytes.copyOfRange(start, bytes.size)
        // A high bit would make DER read the integer as negative; a value starting 0x9A gets a
        // 0x00 prefix, making 33 content bytes.
        val withSign = if (trimmed[0].toInt() and 0x80 != 0) {
            byteArrayOf(0) + trimmed
        } else {
            trimmed
        }
        // Tag 0x02 followed by a length of at most 33.
        return byteArrayOf(0x02.toByte(), withSign.size.toByte()) + withSign
    }
}
