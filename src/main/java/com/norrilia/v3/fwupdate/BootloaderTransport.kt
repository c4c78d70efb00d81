package com.norrilia.v3.fwupdate

import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * Synchronous request/response transport over the JOLEE USB-CDC link,
 * used while the firmware is in bootloader mode.
 *
 * No background reader thread, no callbacks.  [sendCommand] writes one
 * frame, then polls the serial port until it has a complete response
 * frame whose `cmd` and `seq` match the request, or until the timeout
 * elapses.
 *
 * Sequence numbers are per-transport: incrementing on every
 * [sendCommand] call, wrapping at 255.
 */
class BootloaderTransport(private val port: UsbSerialPort) {

    /** Result of one round-trip. */
    sealed interface Result {
        data class Ok(val response: BootloaderFrame.Response) : Result
        data object Timeout : Result
        data class WriteFailed(val reason: String) : Result
        data class ReadFailed(val reason: String) : Result
    }

    /** Per-frame seq counter.  Resets on each new transport. */
    private var seq: Int = 0

    /** Bytes read off the wire but not yet consumed by a decoded frame. */
    private var pending: ByteArray = ByteArray(0)

    /** Reusable read buffer. */
    private val readBuf = ByteArray(MAX_FRAME_BYTES)

    // ── Public API ──────────────────────────────────────────────────

    /**
     * Send a naked handshake (`KDBL`) and wait up to [timeoutMs] for the
     * bootloader to reply with `OKBL`.  No framing.
     *
     * Returns true only on an exact `OKBL` match.
     */
    fun handshake(timeoutMs: Int = HANDSHAKE_TIMEOUT_MS): Boolean {
        // Drop stale bytes first, because readExact takes the leading bytes of pending and
        // leftovers from an earlier exchange would be compared against OKBL.
        clearPending()
        try {
            port.write(BootloaderCommands.KDBL, WRITE_TIMEOUT_MS)
        } catch (e: Throwable) {
            Log.w(TAG, "handshake write failed", e)
            return false
        }
        // Any bytes after the first OKBL.size stay in pending; they are not discarded here.
        val reply = readExact(BootloaderCommands.OKBL.size, timeoutMs)
        return reply != null && reply.contentEquals(BootloaderCommands.OKBL)
    }

    /**
     * Send one framed command and await the matching response.
     *
     * Non-matching frames (cmd or seq mismatch) are logged and discarded.
     * On decode errors (bad SOF, CRC failure, empty payload) one byte is
     * dropped from the buffer so the decoder can resync.
     */
    fun sendCommand(
        cmd: Int,
        payload: ByteArray = EMPTY,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Result {
        // Use the current value for this frame and advance the counter before the write, so a
        // failed write still uses up a seq. It wraps 255 → 0.
        val txSeq = seq
        seq = (txSeq + 1) and 0xFF
        val frame = BootloaderFrame.pack(cmd, txSeq, payload)
        try {
            port.write(frame, WRITE_TIMEOUT_MS)
        } catch (e: Throwable) {
            return Result.WriteFailed(e.message ?: e.javaClass.simpleName)
        }
        // The response timeout starts after the write returns, so WRITE_TIMEOUT_MS is not counted
        // against timeoutMs.
        return readResponse(cmd, txSeq, timeoutMs)
    }

    // ── Internals ───────────────────────────────────────────────────

    private fun readResponse(expectedCmd: Int, expectedSeq: Int, timeoutMs: Int): Result {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Always decode from the start of pending, before any read, so a frame already
            // buffered by an earlier read is handled without waiting on the port.
            val result = BootloaderFrame.tryDecode(pending, 0, pending.size)
            when (result) {
                is BootloaderFrame.DecodeResult.Ok -> {
                    // Remove the decoded bytes before checking cmd/seq. Otherwise a stray frame
                    // would decode again on every pass and the loop would never advance.
                    pending = pending.copyOfRange(result.consumed, pending.size)
                    val r = result.frame
                    if (r.cmd == expectedCmd && r.seq == expectedSeq) {
                        return Result.Ok(r)
                    }
                    // stray/unrelated frame; keep reading
                    Log.w(TAG, "ignoring stray frame cmd=0x%02X seq=%d (wanted cmd=0x%02X seq=%d)"
                        .format(r.cmd, r.seq, expectedCmd, expectedSeq))
                }
                is BootloaderFrame.DecodeResult.Err -> when (result.error) {
                    is BootloaderFrame.DecodeError.NeedMoreBytes -> {
                        // read more bytes until the deadline
                        val remaining = (deadline - System.currentTimeMillis()).toInt()
                        if (remaining <= 0) return Result.Timeout
                        // Capping each read at READ_POLL_MS means the deadline is rechecked at
                        // least every 50 ms. Example: 120 ms left gives a 50 ms read.
                        val toRead = remaining.coerceAtMost(READ_POLL_MS)
                        val n = try {
                            port.read(readBuf, toRead)
                        } catch (e: Throwable) {
                            return Result.ReadFailed(e.message ?: e.javaClass.simpleName)
                        }
                        // A read that times out returns 0 and leaves pending unchanged, so the
                        // loop simply decodes and checks the deadline again.
                        if (n > 0) {
                            pending = pending + readBuf.copyOf(n)
                        }
                    }
                    is BootloaderFrame.DecodeError.BadSof -> {
                        // Drop one byte and let the decoder resync.
                        if (pending.size > 0) pending = pending.copyOfRange(1, pending.size)
                    }
                    is BootloaderFrame.DecodeError.BadCrc -> {
                        Log.w(TAG, "CRC error in response — resyncing")
                        // Drop a single byte, not the whole candidate frame, so a real
                        // start-of-frame inside the rejected bytes can still be found.
                        if (pending.size > 0) pending = pending.copyOfRange(1, pending.size)
                    }
                    is BootloaderFrame.DecodeError.EmptyPayload -> {
                        if (pending.size > 0) pending = pending.copyOfRange(1, pending.size)
                    }
                }
            }
        }
    }

    /**
     * Pull exactly [n] bytes off the wire, with a total timeout of
     * [timeoutMs].  Returns null on timeout or read failure.  Used for
     * the naked handshake.
     */
    private fun readExact(n: Int, timeoutMs: Int): ByteArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Bytes already in pending count toward n, so if enough are buffered, no read happens.
        while (pending.size < n) {
            val remaining = (deadline - System.currentTimeMillis()).toInt()
            if (remaining <= 0) return null
            val toRead = remaining.coerceAtMost(READ_POLL_MS)
            val count = try {
                port.read(readBuf, toRead)
            } catch (e: Throwable) {
                Log.w(TAG, "readExact read failed", e)
                return null
            }
            if (count > 0) pending = pending + readBuf.copyOf(count)
        }
        // Only the first n bytes are returned; the rest stay buffered for the next call.
        val out = pending.copyOfRange(0, n)
        pending = pending.copyOfRange(n, pending.size)
        return out
    }

    /** Discard buffered bytes and drain leftover bytes from the serial port. */
    fun clearPending() {
        pending = ByteArray(0)
        // Drain the port's buffer too, so a stale frame can't poison
        // the next round-trip.
        val scratch = ByteArray(512)
        // The drain is capped at DRAIN_MS, so a device that keeps sending cannot hold this loop
        // open.
        val deadline = System.currentTimeMillis() + DRAIN_MS
        while (System.currentTimeMillis() < deadline) {
            // A read error or an empty read ends the drain quietly. Clearing is best-effort.
            val n = try { port.read(scratch, DRAIN_POLL_MS) } catch (_: Throwable) { break }
            if (n <= 0) break
        }
    }

    companion object {
        private const val TAG = "BootloaderTransport"
        private const val WRITE_TIMEOUT_MS = 500
        private const val READ_POLL_MS = 50
        private const val DRAIN_MS = 100
        private const val DRAIN_POLL_MS = 20
        /**
         * This is the most one read can return. A longer response is built up across reads in
         * pending.
         */
        private const val MAX_FRAME_BYTES = 266

        const val HANDSHAKE_TIMEOUT_MS = 1500
        const val DEFAULT_TIMEOUT_MS = 1500

        private val EMPTY = ByteArray(0)
    }
}
