package com.norrilia.v3.fwupdate

import java.net.URLEncoder

/**
 * Backend path, default HW_COMPAT, timeouts and other knobs for the JOLEE
 * firmware update feature.
 */
object FwUpdateConfig {

    /** Manifest endpoint path on the backend. */
    const val MANIFEST_PATH: String = "/api/version/firmware"

    /** Downloads dir name. */
    const val DOWNLOAD_DIR: String = "firmware"

    /** Default `hw_compat=` query value.  Integer. */
    const val DEFAULT_HW_COMPAT_ID: Int = 1

    // ── Timeouts ────────────────────────────────────────────────────

    const val CONNECT_TIMEOUT_MS: Int = 5_000
    const val READ_TIMEOUT_MS: Int = 10_000
    const val DOWNLOAD_CONNECT_TIMEOUT_MS: Int = 10_000
    const val DOWNLOAD_READ_TIMEOUT_MS: Int = 30_000

    /** Wait this long for the JOLEE to re-enumerate after RESET → app. */
    const val WAIT_FOR_APP_MS: Long = 8_000L
    /** Wait this long for the JOLEE to enumerate after DFU trigger. */
    const val WAIT_FOR_BOOTLOADER_MS: Long = 8_000L

    /** Retry once on checksum mismatch, then surface as failed. */
    const val MAX_CHECKSUM_RETRIES: Int = 1

    /** Download chunk size. */
    const val DOWNLOAD_CHUNK_BYTES: Int = 64 * 1024

    /** Settle delay after opening the port. */
    const val POST_OPEN_SETTLE_MS: Long = 250L

    /**
     * Build the manifest URL: origin + path + optional
     * `?hw_compat=N[&uid=…]` query.  When [hwCompat] is null, the
     * `hw_compat` parameter is omitted.  When [uid] is non-blank,
     * `uid=<URL-encoded>` is appended; null / blank uid is omitted.
     * Without any parameter the query string is omitted entirely.
     */
    fun manifestUrl(
        hwCompat: Int? = null,
        uid: String? = null,
    ): String {
        // trimEnd removes a trailing slash from the origin, so it joins MANIFEST_PATH with exactly
        // one '/'.
        val base = (System.getProperty("norrilia.backend") ?: "https://fw-backend.example").trimEnd('/') + MANIFEST_PATH
        val params = mutableListOf<String>()
        // hwCompat is an Int, so it needs no encoding.
        if (hwCompat != null) params += "hw_compat=$hwCompat"
        if (!uid.isNullOrBlank()) {
            // URLEncoder uses form encoding. Example: uid "a b&c" becomes "uid=a+b%26c", which
            // keeps '&' from splitting the query.
            params += "uid=" + URLEncoder.encode(uid, "UTF-8")
        }
        // With no parameters, no '?' is appended.
        if (params.isEmpty()) return base
        // Example: hwCompat=1, uid="x" gives base + "?hw_compat=1&uid=x".
        return base + "?" + params.joinToString("&")
    }
}
