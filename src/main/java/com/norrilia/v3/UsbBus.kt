package com.norrilia.v3

import android.hardware.usb.UsbDeviceConnection
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * Process-wide holder for the live USB serial link: port handles, the reader thread,
 * the shared [parser], mirrored device settings and an in-memory log.
 */
object UsbBus {

    @Volatile var port: UsbSerialPort? = null
    @Volatile var connection: UsbDeviceConnection? = null
    @Volatile var streamingActive: Boolean = false

    /** Result of the license check; [Unknown] until it resolves. */
    enum class LicenseGateState { Unknown, Verified, Unlicensed, Unavailable }

    @Volatile var licenseGate: LicenseGateState = LicenseGateState.Unknown

    /** True only when the gate has resolved to [Unlicensed]. */
    val isUnlicensed: Boolean get() = licenseGate == LicenseGateState.Unlicensed

    /** Receives each raw chunk read by the reader thread, after it has been fed to [parser]. */
    @Volatile var frameByteTap: ((ByteArray, Int) -> Unit)? = null

    /** Receives each ASCII line the device sends, after it has been logged. */
    @Volatile var asciiLineListener: ((String) -> Unit)? = null

    /** Cached snapshot of the device settings. */
    @Volatile var settingsCache: Map<String, String>? = null

    @Volatile var readThread: Thread? = null

    /** Keeps the reader loop running while true. */
    @Volatile var readingActive: Boolean = false

    /** Parser shared with the reader thread; ASCII lines it emits go to [handleAsciiLine]. */
    val parser = FrameParser()

    private const val LOG_TAG = "KnockDetectV3"

    /** Whether the firmware supports the second knock sensor (KS2). */
    @Volatile var ks2Supported: Boolean = false

    /** Whether KS2 detection is enabled. */
    @Volatile var ks2Enabled: Boolean = false

    /** KS1 trigger ratio; 0f until set. */
    @Volatile var knockThresholdRatio: Float = 0f

    /** KS2 trigger ratio; 0f until set. */
    @Volatile var knockThresholdRatioKs2: Float = 0f

    /**
     * Band-pass configuration. In AUTO mode the band is derived from [boreMm],
     * otherwise the manual band edges apply.
     */
    @Volatile var bandAutoMode: Boolean = true

    /** Manual band low edge in Hz. */
    @Volatile var bandLowHz: Int = DEFAULT_BAND_LOW_HZ

    /** Manual band high edge in Hz. */
    @Volatile var bandHighHz: Int = DEFAULT_BAND_HIGH_HZ

    /** Bore diameter in mm, used to derive the band in AUTO mode. */
    @Volatile var boreMm: Float = DEFAULT_BORE_MM

    /** KS2 manual band low edge in Hz. */
    @Volatile var ks2BandLowHz: Int = DEFAULT_BAND_LOW_HZ

    /** KS2 manual band high edge in Hz. */
    @Volatile var ks2BandHighHz: Int = DEFAULT_BAND_HIGH_HZ

    /** Bytes read by [readLineSync] that have not yet been returned as a line. */
    val pendingLock = Any()
    @Volatile var pendingBytes: ByteArray = ByteArray(0)

    const val DEFAULT_BORE_MM = 80.0f
    const val MIN_BORE_MM = 1.0f
    const val DEFAULT_BAND_LOW_HZ = 5_000
    const val DEFAULT_BAND_HIGH_HZ = 8_000

    fun clearPendingBytes() {
        synchronized(pendingLock) { pendingBytes = ByteArray(0) }
    }

    /** Returns the buffered bytes and empties the buffer. */
    fun takePendingBytes(): ByteArray = synchronized(pendingLock) {
        // The swap happens under the lock, so bytes appended by readLineSync land in either the
        // returned array or the new one, never both.
        val bytes = pendingBytes
        pendingBytes = ByteArray(0)
        bytes
    }

    private fun handleAsciiLine(line: String) {
        log("dev: $line")
        asciiLineListener?.invoke(line)
    }

    /**
     * Bandpass-to-bore: the centre frequency is [DRAPER_CONSTANT] divided by the bore
     * diameter (mm, at least [MIN_BORE_MM]); the band spans ±12 % around it.
     */
    fun computeBandFromBore(boreMm: Float): Pair<Int, Int> {
        // Worked example: the default 80 mm bore gives a centre of 527000 / 80 = 6587.5 Hz, so the
        // band is 5797 to 7378 Hz. A bore below 1 mm, including zero or a negative value, is
        // treated as 1 mm, giving 463760 to 590240 Hz.
        val centre = DRAPER_CONSTANT / boreMm.coerceAtLeast(MIN_BORE_MM)
        val lo = Math.round(centre * BAND_LOW_RATIO).toInt()
        val hi = Math.round(centre * BAND_HIGH_RATIO).toInt()
        return lo to hi
    }

    const val DRAPER_CONSTANT = 527_000.0
    const val BAND_LOW_RATIO = 0.88
    const val BAND_HIGH_RATIO = 1.12

    /** In-memory ring buffer of the most recent log lines. */
    private val logLines = ArrayDeque<String>()
    private val logLock = Any()

    /** Receives every logged line; replaced via [setLogListener]. */
    @Volatile private var logListener: ((String) -> Unit)? = null

    fun log(msg: String) {
        synchronized(logLock) {
            logLines.addLast(msg)
            // At most 200 lines are kept, and the oldest are dropped first.
            while (logLines.size > MAX_LOG_LINES) logLines.removeFirst()
        }
        // Logcat and the listener run outside logLock so a slow listener cannot stall other
        // loggers.
        Log.d(LOG_TAG, msg)
        logListener?.invoke(msg)
    }

    /** Replaces the active log listener — only the latest attach wins. Set to null on detach. */
    fun setLogListener(listener: ((String) -> Unit)?) { logListener = listener }

    /** Returns a copy of the current ring-buffer contents. */
    fun snapshotLog(): List<String> = synchronized(logLock) { logLines.toList() }

    /** Drops every retained log line. */
    fun clearLog() { synchronized(logLock) { logLines.clear() } }

    /**
     * Starts the daemon reader thread. Each tick reads bytes into an 8 KiB buffer,
     * feeds [parser] and then [frameByteTap]. A read error is reported to
     * [onReadError] and ends the thread.
     *
     * No-op while [readThread] is set or when there is no [port].
     */
    fun startReaderThread(onReadError: (String) -> Unit) {
        if (readThread != null) return
        val active = port ?: return
        // This is set before the thread starts so the loop does not exit on its first check.
        readingActive = true
        parser.onAsciiLine = { handleAsciiLine(it) }

        val reader = thread(start = false, isDaemon = true, name = "knock-stream-reader") {
            val buf = ByteArray(READ_BUFFER_SIZE)
            while (readingActive) {
                val n = try {
                    // The 100 ms read timeout lets the loop see readingActive go false between
                    // reads.
                    active.read(buf, READ_LOOP_TIMEOUT_MS)
                } catch (e: Throwable) {
                    onReadError(e.message ?: e.javaClass.simpleName)
                    // Ending here leaves readThread set, so startReaderThread does nothing until
                    // stopReaderThread clears it.
                    return@thread
                }
                if (n > 0) {
                    parser.feed(buf, n)
                    // buf is reused by the next read, so the tap must copy any bytes it keeps.
                    // Only the first n bytes are valid.
                    frameByteTap?.invoke(buf, n)
                }
            }
        }
        readThread = reader
        reader.start()
    }

    fun stopReaderThread() {
        readingActive = false
        // Wait a bounded time for the reader thread to leave its current read.
        val t = readThread
        // readThread is cleared before the bounded join, so a later startReaderThread is not
        // blocked even if the old thread is still running.
        readThread = null
        if (t != null && t.isAlive) {
            try {
                t.join(READ_THREAD_JOIN_MS)
            } catch (_: InterruptedException) {
            }
        }
    }

    /**
     * When non-null, [fireCommand] hands the trimmed command to this tap instead of
     * writing to [port].
     */
    @Volatile var commandTap: ((String) -> Unit)? = null

    /** Fire-and-forget single-line write. Appends a trailing `\n` if missing. When [commandTap]
     *  is non-null, routes through it. Otherwise, if [port] is non-null, writes on a daemon
     *  thread. When both are null, no-op. */
    fun fireCommand(cmd: String) {
        val tap = commandTap
        // The tap gets the command trimmed, with no added newline, and the port is not written.
        if (tap != null) { tap(cmd.trim()); return }
        val active = port ?: return
        val line = if (cmd.endsWith("\n")) cmd else "$cmd\n"
        thread(name = "knock-cmd-write", isDaemon = true) {
            try {
                active.write(line.toByteArray(Charsets.US_ASCII), WRITE_TIMEOUT_MS)
            } catch (e: Throwable) {
                log("write '${cmd.trim()}' error: ${e.message}")
            }
        }
    }

    // Writes one line to the port on the calling thread, bypassing the tap; returns success.
    fun writeCommandSync(cmd: String): Boolean {
        val active = port ?: return false
        val line = if (cmd.endsWith("\n")) cmd else "$cmd\n"
        return try {
            active.write(line.toByteArray(Charsets.US_ASCII), WRITE_TIMEOUT_MS)
            true
        } catch (e: Throwable) {
            log("write '${cmd.trim()}' error: ${e.message}")
            false
        }
    }

    // Reads one \n-terminated line (trailing \r removed) from the port; null on timeout or read error.
    fun readLineSync(timeoutMs: Int): String? {
        val active = port ?: return null
        val deadline = System.currentTimeMillis() + timeoutMs
        val buf = ByteArray(ASCII_READ_BUFFER_SIZE)
        while (true) {
            // Try to extract a complete line from pendingBytes already accumulated.
            synchronized(pendingLock) {
                val nlIdx = indexOfNewline(pendingBytes)
                if (nlIdx >= 0) {
                    // The '\r' is trimmed so CRLF and LF endings give the same line.
                    val line = String(pendingBytes, 0, nlIdx, Charsets.US_ASCII).trimEnd('\r')
                    // Only the line and its newline are removed. Bytes after it stay buffered for
                    // the next call.
                    pendingBytes = pendingBytes.copyOfRange(nlIdx + 1, pendingBytes.size)
                    return line
                }
            }
            // Need more bytes. Read with a small timeout so the loop can notice the deadline.
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) return null
            // Each read waits at most 50 ms so the deadline is rechecked often. The floor of 1
            // keeps the timeout positive when under a millisecond remains.
            val readTimeout = remaining.coerceAtMost(READ_BYTE_TIMEOUT_MS.toLong()).toInt().coerceAtLeast(1)
            val n = try {
                active.read(buf, readTimeout)
            } catch (_: Throwable) {
                return null
            }
            if (n > 0) {
                synchronized(pendingLock) {
                    // The new chunk is appended after any earlier partial line to keep byte order.
                    val merged = ByteArray(pendingBytes.size + n)
                    System.arraycopy(pendingBytes, 0, merged, 0, pendingBytes.size)
                    System.arraycopy(buf, 0, merged, pendingBytes.size, n)
                    pendingBytes = merged
                }
            }
        }
    }

    /** Clears pending bytes, then discards incoming data until a 40 ms read returns nothing, a read fails or [durationMs] passes. */
    fun drainPortSync(durationMs: Int) {
        val active = port ?: return
        // Dropping pending bytes keeps a stale partial line from prefixing the next readLineSync
        // result.
        synchronized(pendingLock) { pendingBytes = ByteArray(0) }
        val buf = ByteArray(READ_BUFFER_SIZE)
        val deadline = System.currentTimeMillis() + durationMs
        while (System.currentTimeMillis() < deadline) {
            try {
                // A read that returns no bytes within 40 ms counts as a quiet line and ends the
                // drain early.
                if (active.read(buf, DRAIN_READ_TIMEOUT_MS) <= 0) break
            } catch (_: Throwable) {
                break
            }
        }
    }

    private fun indexOfNewline(arr: ByteArray): Int {
        // The buffer is rescanned from the start on every pass of readLineSync.
        for (i in arr.indices) if (arr[i] == '\n'.toByte()) return i
        return -1
    }


    private const val MAX_LOG_LINES = 200
    private const val READ_BUFFER_SIZE = 8192
    private const val READ_LOOP_TIMEOUT_MS = 100
    private const val READ_BYTE_TIMEOUT_MS = 50
    private const val DRAIN_READ_TIMEOUT_MS = 40
    private const val ASCII_READ_BUFFER_SIZE = 512
    private const val WRITE_TIMEOUT_MS = 500
    private const val READ_THREAD_JOIN_MS = 1000L
}
