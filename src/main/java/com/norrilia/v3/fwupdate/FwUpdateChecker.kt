package com.norrilia.v3.fwupdate

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin HTTP-GET client over the firmware manifest endpoint
 * ([FwUpdateConfig.manifestUrl]).
 *
 * Failure modes are folded into [Outcome.Failed] with a human-readable
 * reason string; the caller decides whether to surface it.
 */
object FwUpdateChecker {

    private const val TAG = "FwUpdateChecker"

    sealed interface Outcome {
        /** Server returned a manifest. */
        data class Manifest(val manifest: FwUpdateManifest) : Outcome
        /** Network/HTTP/parse failure; [reason] is human-readable. */
        data class Failed(val reason: String) : Outcome
        /** Server returned 404 — no published firmware yet. */
        data object NoRelease : Outcome
    }

    /**
     * Blocking GET.  Call from a worker thread.  [hwCompat] and [uid]
     * are passed as query parameters when present.
     */
    fun check(
        hwCompat: Int? = null,
        uid: String? = null,
    ): Outcome {
        // Declared outside try so finally can disconnect even when a later step throws.
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(FwUpdateConfig.manifestUrl(hwCompat = hwCompat, uid = uid))
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = FwUpdateConfig.CONNECT_TIMEOUT_MS
                readTimeout = FwUpdateConfig.READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                instanceFollowRedirects = true
            }
            // Reading responseCode is what performs the request; connect and read timeouts surface
            // here as exceptions.
            when (val code = conn.responseCode) {
                // 404 is checked before the 2xx range and is reported as NoRelease, not as a
                // failure.
                404 -> Outcome.NoRelease
                in 200..299 -> conn.inputStream.bufferedReader().use { r ->
                    Outcome.Manifest(FwUpdateManifest.fromJson(r.readText()))
                }
                else -> Outcome.Failed("HTTP $code")
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers fromJson parse errors, which then become Failed as
            // well.
            Log.w(TAG, "check failed", e)
            // A null message gives a reason like "IOException: ".
            Outcome.Failed("${e.javaClass.simpleName}: ${e.message ?: ""}")
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the outcome already
            // computed.
            try { conn?.disconnect() } catch (_: Throwable) { }
        }
    }
}
