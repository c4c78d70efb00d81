package com.norrilia.v3.fwupdate

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * HTTP downloader for staged OTA firmware.
 *
 *  1. Cache directory: `<app-files>/firmware/` (external if available,
 *     else internal). A `.meta` sidecar holds the URL + claimed
 *     SHA-256 + size_bytes + version so we can reuse partial downloads.
 *  2. On resume, the partial file is reused only if the sidecar
 *     matches the current manifest AND the partial's length is not above
 *     `size_bytes`. Otherwise restart from 0.
 *  3. 416 (Range Not Satisfiable) → delete the partial, rewrite the
 *     sidecar and retry from scratch.
 *  4. HTTP 200 when we asked for a Range → server ignored the request,
 *     restart fresh.
 *  5. SHA-256 of whole file on completion; case-insensitive compare against
 *     `manifest.sha256`. On match, file is the canonical cache. On
 *     mismatch, delete file + sidecar and return `ChecksumMismatch`.
 *
 * Stale-partial cleanup: any `firmware-*.kdfw` or `firmware-*.kdfw.meta`
 * file in the firmware dir that isn't the active target gets deleted at
 * the start of `run()`.
 *
 * Cancellation: [cancel] sets a volatile flag the IO loop polls. The
 * partial + sidecar are left on disk so a subsequent `run()` resumes.
 */
class FwUpdateDownloader(
    private val context: Context,
    private val manifest: FwUpdateManifest,
) {
    sealed interface Outcome {
        data class Verified(val file: File) : Outcome
        data class ChecksumMismatch(val computed: String, val expected: String) : Outcome
        data class NetworkFailed(val reason: String) : Outcome
        data object Canceled : Outcome
    }

    /** Receives download progress. */
    fun interface ProgressListener {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }

    @Volatile
    private var canceled = false

    fun cancel() {
        canceled = true
    }

    fun run(progress: ProgressListener): Outcome {
        return try {
            cleanupStalePartials()

            val sidecar = readSidecar()
            val sidecarKey = sidecarPayload()
            // A missing or unreadable sidecar is null, so it never matches and any leftover
            // partial is discarded. The match is exact string equality of the JSON payload.
            if (sidecar != sidecarKey) {
                // Different artifact than the prior session — start over.
                targetFile.delete()
                writeSidecar()
            }

            var startAt = if (targetFile.exists()) targetFile.length() else 0L
            if (startAt > manifest.sizeBytes) {
                // Pathological partial — restart.
                Log.w(TAG, "partial $startAt > size_bytes ${manifest.sizeBytes}, restarting")
                targetFile.delete()
                writeSidecar()
                startAt = 0L
            }
            // A partial exactly size_bytes long skips the network and goes straight to hashing.
            if (startAt == manifest.sizeBytes && targetFile.exists()) {
                progress.onProgress(startAt, manifest.sizeBytes)
                return verify()
            }

            val failure = streamBody(startAt, progress)
            if (failure != null) return failure

            return verify()
        } catch (e: Throwable) {
            Log.w(TAG, "download failed", e)
            Outcome.NetworkFailed("${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }

    /** Issue the GET and stream bytes to disk. Returns null on success;
     * non-null Outcome on cancel / failure so the caller can short-circuit. */
    private fun streamBody(initialStartAt: Long, progress: ProgressListener): Outcome? {
        val url = URL(manifest.url)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = FwUpdateConfig.DOWNLOAD_CONNECT_TIMEOUT_MS
            readTimeout = FwUpdateConfig.DOWNLOAD_READ_TIMEOUT_MS
            instanceFollowRedirects = true
            if (initialStartAt > 0) {
                setRequestProperty("Range", "bytes=$initialStartAt-")
            }
        }
        try {
            val code = conn.responseCode
            // With a 1,000-byte partial the request carries "bytes=1000-", and a 206 reply appends
            // from offset 1000.
            val startAt = when {
                code == 416 -> {
                    // The stored resume offset is unusable — discard the
                    // partial and restart from byte 0.
                    Log.w(TAG, "server returned 416; discarding partial and retrying")
                    targetFile.delete()
                    writeSidecar()
                    conn.disconnect()
                    // The retry uses offset 0, so it sends no Range header and the zero offset
                    // truncates the file on open.
                    return streamBody(0L, progress)
                }
                // A 200 reply carries the whole body, so appending it after the partial would
                // corrupt the file.
                code == 200 && initialStartAt > 0 -> {
                    // Server ignored the Range header — restart fresh.
                    Log.w(TAG, "server ignored Range; restarting fresh")
                    targetFile.delete()
                    0L
                }
                code in 200..299 -> initialStartAt
                else -> return Outcome.NetworkFailed("HTTP $code")
            }
            // Append mode is used only when resuming, and offset 0 truncates any existing file.
            FileOutputStream(targetFile, startAt > 0).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(FwUpdateConfig.DOWNLOAD_CHUNK_BYTES)
                    var downloaded = startAt
                    // This first report reflects bytes already on disk, so listeners see the
                    // resume point before any new data.
                    progress.onProgress(downloaded, manifest.sizeBytes)
                    while (true) {
                        // Cancellation is checked before each read, so it takes effect within one
                        // read of the flag being set. The partial and sidecar stay on disk for the
                        // next run.
                        if (canceled) return Outcome.Canceled
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n == 0) continue
                        out.write(buf, 0, n)
                        downloaded += n
                        progress.onProgress(downloaded, manifest.sizeBytes)
                    }
                    out.flush()
                }
            }
            return null
        } finally {
            // The 416 path has already disconnected, so a second disconnect is wrapped to avoid
            // throwing.
            runCatching { conn.disconnect() }
        }
    }

    private fun verify(): Outcome {
        val computed = sha256OfFile(targetFile)
        return if (computed.equals(manifest.sha256, ignoreCase = true)) {
            Outcome.Verified(targetFile)
        } else {
            // Both files are removed so the next run starts from byte 0 rather than resuming a bad
            // file.
            targetFile.delete()
            sidecarFile.delete()
            Outcome.ChecksumMismatch(computed, manifest.sha256)
        }
    }

    // --- Cache paths ---------------------------------------------------

    val targetFile: File by lazy {
        File(firmwareDir(context), "${manifest.cacheKey}.kdfw")
    }

    private val sidecarFile: File by lazy {
        // The sidecar sits beside the target as "<cacheKey>.kdfw.meta".
        File(targetFile.parentFile, "${targetFile.name}.meta")
    }

    /** JSON payload describing the (url, sha, size, version) parts that
     * matter for resume validation. Any difference from the existing
     * sidecar means the partial download is from a different artifact and
     * can't be reused. */
    private fun sidecarPayload(): String {
        val obj = JSONObject().apply {
            put("url", manifest.url)
            put("sha256", manifest.sha256)
            put("size_bytes", manifest.sizeBytes)
            put("vmaj", manifest.buildMajor)
            put("vmin", manifest.buildMinor)
            put("vpat", manifest.buildPatch)
        }
        return obj.toString()
    }

    private fun readSidecar(): String? {
        if (!sidecarFile.exists()) return null
        // A read error is treated as an absent sidecar, which forces a fresh download.
        return try { sidecarFile.readText() } catch (_: Throwable) { null }
    }

    private fun writeSidecar() {
        sidecarFile.parentFile?.mkdirs()
        sidecarFile.writeText(sidecarPayload())
    }

    private fun cleanupStalePartials() {
        val dir = firmwareDir(context)
        val keeper = targetFile.name
        val sidecarName = sidecarFile.name
        // listFiles() returns null if the directory can't be listed, and cleanup is then skipped.
        // The active target and its sidecar are never deleted here.
        dir.listFiles()?.forEach { f ->
            if (f.name != keeper && f.name != sidecarName &&
                (f.name.startsWith("firmware-") &&
                    (f.name.endsWith(".kdfw") || f.name.endsWith(".kdfw.meta")))
            ) {
                if (!f.delete()) Log.w(TAG, "couldn't delete stale ${f.name}")
            }
        }
    }

    companion object {
        private const val TAG = "FwUpdateDownloader"

        /** Canonical firmware cache dir, created if needed. External
         * storage preferred; internal is the fallback. */
        fun firmwareDir(context: Context): File {
            // getExternalFilesDir returns null when external storage is unavailable.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            val dir = File(base, FwUpdateConfig.DOWNLOAD_DIR)
            dir.mkdirs()
            return dir
        }

        /** Streaming SHA-256 of a file, read in chunks so the whole file
         * isn't held in memory. Lowercase hex output. */
        fun sha256OfFile(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0) md.update(buf, 0, n)
                }
            }
            val digest = md.digest()
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                // Masking turns a signed byte into 0..255, so -1 becomes 255 and prints as "ff".
                val v = b.toInt() and 0xFF
                // The padding keeps two digits per byte, so 0x0a prints as "0a" and the result is
                // always 64 characters.
                if (v < 0x10) sb.append('0')
                sb.append(Integer.toHexString(v))
            }
            return sb.toString()
        }
    }
}
