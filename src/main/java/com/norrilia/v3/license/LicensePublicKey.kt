package com.norrilia.v3.license

/**
 * ECDSA P-256 public key as a raw 64-byte point (X || Y, big-endian).
 * Must match the key the license blobs are signed with.
 */
object LicensePublicKey {
    /**
     * Decoded on every verify call; decodeRawP256 requires exactly 64 bytes.
     */
    val RAW: ByteArray = ByteArray(64) // placeholder key bytes
}
