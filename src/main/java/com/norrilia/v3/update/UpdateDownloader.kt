package com.norrilia.v3.update

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Download the APK at [manifest.url] into `context.getExternalFilesDir(null)/updates/`,
 * with three guarantees:
 *
 *  * **HTTP Range pause/resume.** If a partial file already exists for this
 *    same version+build pair, this retry sends `Range: bytes=N-`. A
 *    well-behaved origin returns 206 and the download picks up mid-stream.
 *    If the origin returns 200 (no range support), we cleanly truncate the
 *    partial and start over.
 *
 *  * **SHA-256 verification.** The finished file is streamed through a
 *    SHA-256 [MessageDigest] and the digest is compared (case-insensitively)
 *    to [manifest.sha256]. On mismatch, the file is deleted and
 *    [Outcome.ChecksumMismatch] is returned.
 *
 *  * **Cancellation.** [cancel] flips a flag; [run] checks it on each
 *    chunk read and returns [Outcome.Canceled]. The partial file is
 *    preserved so the next session's Range still works.
 *
 * The downloader writes a tiny `.meta` sidecar next to the APK so the
 * next session can verify the partial belongs to *this* same latest+build
 * combination. If anything changed (different version was uploaded with
 * the same on-disk path, e.g.) we discard and start over.
 */
class UpdateDownloader(
    private val context: Context,
    private val manifest: UpdateManifest,
) {
    /**
     * Exactly one Outcome per run. Canceled leaves the partial and sidecar in place.
     */
    sealed interface Outcome {
        data class Verified(val file: File) : Outcome
        data class NetworkFailed(val reason: String) : Outcome
        data class ChecksumMismatch(val computed: String, val expected: String) : Outcome
        data object Canceled : Outcome
    }

    fun interface ProgressListener {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }

    /**
     * Volatile so that a cancel from another thread is seen by the read loop.
     */
    @Volatile private var canceled: Boolean = false

    val targetFile: File by lazy {
        // Version and build are both in the name, so each pair has its own partial.
        File(updatesDir(context), "android-${manifest.latest}-build-${manifest.build}.apk")
    }

    private val sidecarFile: File by lazy {
        File(targetFile.parentFile, targetFile.name + ".meta")
    }

    fun cancel() {
        canceled = true
    }

    fun run(progress: ProgressListener): Outcome {
        return try {
            // Runs first so that only this run's APK and its sidecar remain in the updates
            // directory.
            cleanupStalePartials()
            // If the sidecar doesn't match the current manifest entry, the
            // partial is for a different version+build; throw it away.
            val sidecarValue = readSidecar()
            val expected = sidecarPayload()
            // A missing or unreadable sidecar reads as null and never matches, so any existing
            // partial is discarded. The sidecar is rewritten before any bytes arrive.
            if (sidecarValue != expected) {
                targetFile.delete()
                writeSidecar()
            }
            var startAt = if (targetFile.exists()) targetFile.length() else 0L
            if (startAt > manifest.sizeBytes) {
                // partial larger than the file we're trying to fetch — abnormal
                Log.w(TAG, "partial $startAt > size_bytes ${manifest.sizeBytes}, restarting")
                targetFile.delete()
                writeSidecar()
                startAt = 0L
            }
            // The partial is already full size (for example 5_000_000 of 5_000_000 bytes), so skip
            // the network and only hash it.
            if (startAt == manifest.sizeBytes && targetFile.exists()) {
                progress.onProgress(startAt, manifest.sizeBytes)
                return verify()
            }
            // Null means the body was fully written. Canceled or an HTTP failure is returned as
            // is, without hashing.
            streamBody(startAt, progress)?.let { return it }
            verify()
        } catch (t: Throwable) {
            Log.w(TAG, "download failed", t)
            Outcome.NetworkFailed("${t.javaClass.simpleName}: ${t.message ?: ""}")
        }
    }

    /**
     * One connection per call. Returns null on success; a specific
     * Outcome on failure (typically NetworkFailed). On a 416 (range not
     * satisfiable) we discard the partial and retry from byte 0.
     */
    private fun streamBody(
        initialStartAt: Long,
        progress: ProgressListener,
    ): Outcome? {
        var startAt = initialStartAt
        val url = URL(manifest.url)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = UpdateConfig.DOWNLOAD_CONNECT_TIMEOUT_MS
            conn.readTimeout = UpdateConfig.DOWNLOAD_READ_TIMEOUT_MS
            conn.instanceFollowRedirects = true
            if (startAt > 0L) {
                conn.setRequestProperty("Range", "bytes=$startAt-")
            }
            val code = conn.responseCode
            when (code) {
                // The retry passes 0, so the second request carries no Range header.
                416 -> {
                    // Range not satisfiable — drop partial, retry from 0.
                    Log.w(TAG, "server returned 416; discarding partial and retrying")
                    targetFile.delete()
                    writeSidecar()
                    conn.disconnect()
                    return streamBody(0L, progress)
                }
                200 -> {
                    // OK without Range (ignored the header). True restart.
                    if (startAt > 0L) {
                        Log.w(TAG, "server ignored Range; truncating partial and restarting fresh")
                        targetFile.delete()
                        startAt = 0L
                    }
                }
                206 -> {
                    // Partial Content — appending into existing partial is correct.
                }
                in 200..299 -> {
                    // Some 2xx code we don't recognise; treat as OK and append.
                }
                else -> return Outcome.NetworkFailed("HTTP $code")
            }

            // Appends only when resuming. Offset 0 truncates, and the 200 branch resets startAt so
            // the file is rewritten from byte 0.
            FileOutputStream(targetFile, /* append */ startAt > 0L).use { fos ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(UpdateConfig.DOWNLOAD_CHUNK_BYTES)
                    var downloaded = startAt
                    // Reports the resumed offset first, so progress starts at the partial's size
                    // rather than 0.
                    progress.onProgress(downloaded, manifest.sizeBytes)
                    while (true) {
                        // Checked before each read, so at most one more 64 KiB chunk is written
                        // after cancel. Written bytes are kept for resuming.
                        if (canceled) {
                            return Outcome.Canceled
                        }
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n > 0) {
                            fos.write(buf, 0, n)
                            downloaded += n
                            progress.onProgress(downloaded, manifest.sizeBytes)
                        }
                    }
                    fos.flush()
                }
            }
            return null
        } finally {
            try { conn.disconnect() } catch (_: Throwable) {}
        }
    }

    private fun verify(): Outcome {
        val digest = sha256OfFile(targetFile)
        if (digest.equals(manifest.sha256, ignoreCase = true)) {
            return Outcome.Verified(targetFile)
        }
        // Corrupt download. Delete so the next run starts fresh.
        targetFile.delete()
        // The sidecar goes too, so the next run reads null and starts over.
        sidecarFile.delete()
        return Outcome.ChecksumMismatch(digest, manifest.sha256)
    }

    /**
     * Compared to the sidecar by exact text, so a change to any of these fields invalidates an
     * existing partial.
     */
    private fun sidecarPayload(): String =
        JSONObject().apply {
            put("url", manifest.url)
            put("sha256", manifest.sha256)
            put("size_bytes", manifest.sizeBytes)
            put("build", manifest.build)
        }.toString()

    private fun readSidecar(): String? {
        if (!sidecarFile.exists()) return null
        return try { sidecarFile.readText() } catch (t: Throwable) { null }
    }

    private fun writeSidecar() {
        sidecarFile.parentFile?.mkdirs()
        sidecarFile.writeText(sidecarPayload())
    }

    /**
     * Remove any `android-*.apk` and `android-*.apk.meta` files that don't
     * match the current run's target.
     */
    private fun cleanupStalePartials() {
        val dir = updatesDir(context)
        val target = targetFile.name
        val sidecar = sidecarFile.name
        dir.listFiles()?.forEach { f ->
            if (f.name == target || f.name == sidecar) return@forEach
            // Files outside the android-*.apk and android-*.apk.meta pattern are left alone.
            if (!(f.name.startsWith("android-") && (f.name.endsWith(".apk") || f.name.endsWith(".apk.meta")))) return@forEach
            // Older build for the same version is fine to delete; older
            // version-name entries are definitely fine to delete.
            if (!f.delete()) Log.w(TAG, "couldn't delete stale ${f.name}")
        }
    }

    companion object {
        private const val TAG = "UpdateDownloader"

        /** Absolute path: `<external-app-files>/updates/`. */
        fun updatesDir(context: Context): File {
            // Falls back to internal storage when getExternalFilesDir returns null.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            return File(base, UpdateConfig.DOWNLOAD_DIR).apply { mkdirs() }
        }

        /** Streaming SHA-256 of a file. Used by [verify]. */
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
            val bytes = md.digest()
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                val v = b.toInt() and 0xFF
                // Pads values under 0x10 so each byte gives two hex digits (0x0a becomes "0a").
                // The result is 64 lowercase characters.
                if (v < 0x10) sb.append('0')
                sb.append(Integer.toHexString(v))
            }
            return sb.toString()
        }
    }
}
