package com.norrilia.v3.update

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Fetches the published Android APK manifest. A uid query param is optional.
 *
 * A 404 maps to [Outcome.NoRelease]; HTTP or transport errors map to
 * [Outcome.Failed] so the caller decides whether to swallow or surface them.
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"

    /** Outcome variants for caller clarity. Use sealed types so callers can
     * `when` exhaustively. */
    sealed interface Outcome {
        data class Manifest(val manifest: UpdateManifest) : Outcome
        data object NoRelease : Outcome  // backend has no APK published yet
        data class Failed(val reason: String) : Outcome  // transport / parse
    }

    /** Run the check on the calling thread. Caller MUST run off the main thread. */
    fun check(uid: String? = null): Outcome {
        val base = UpdateConfig.BASE_URL.trimEnd('/')
        val path = UpdateConfig.MANIFEST_PATH
        // A null or blank uid omits the query. Otherwise it is form-encoded, so spaces become '+'.
        val urlStr = if (uid.isNullOrBlank()) "$base$path" else "$base$path?uid=" + URLEncoder.encode(uid, "UTF-8")
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = UpdateConfig.CONNECT_TIMEOUT_MS
                readTimeout = UpdateConfig.READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                instanceFollowRedirects = true
            }
            val code = conn.responseCode
            when {
                // Checked before the 2xx range, since 404 would otherwise fall into Failed.
                code == 404 -> Outcome.NoRelease
                code !in 200..299 -> Outcome.Failed("HTTP $code")
                else -> {
                    // The body is only read on 2xx. use closes the reader even if readText throws.
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    Outcome.Manifest(UpdateManifest.fromJson(body))
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "check failed", t)
            Outcome.Failed("${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        } finally {
            // Wrapped so a disconnect error in finally cannot replace the returned outcome.
            runCatching { conn?.disconnect() }
        }
    }
}
