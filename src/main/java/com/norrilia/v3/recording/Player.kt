package com.norrilia.v3.recording

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Plays back a parsed [KdLogFile] at wall-clock speed (or a chosen speed factor). Emits
 * spectrum frames + stats + raw chunks + a playhead to a [ReplaySink]. Events are not
 * forwarded.
 */
class Player(
    val log: KdLogFile,
    private val sink: ReplaySink
) {
    /**
     * Binary search and dispatch both rely on records being in non-decreasing tRelMs order.
     */
    private val records = log.records
    /**
     * An empty log with no header duration gives 0, so play() and seek() stay at 0.
     */
    val durationMs: Long = if (log.header.durationMs > 0) log.header.durationMs
                            else records.lastOrNull()?.tRelMs ?: 0L

    /**
     * The ticker runs on the main looper and fields are unsynchronized, so call the transport from
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var playing = false
    private var speed = 1.0
    private var playheadMs = 0L
    private var cursor = 0          // index into records of next not-dispatched entry
    private var lastTickUptime = 0L
    private var currentSr: Double = log.header.sampleRateHz.toDouble()

    // Speed steps cycled by cycleSpeed().
    private val speeds = doubleArrayOf(0.25, 0.5, 1.0, 2.0, 4.0)

    val positionMs: Long get() = playheadMs
    val isPlaying: Boolean get() = playing
    val currentSpeed: Double get() = speed

    // ── transport ────────────────────────────────────────────────────────────

    fun togglePlay() { if (playing) pause() else play() }

    fun play() {
        if (playing) return
        // Playing at the end restarts from the top.
        if (playheadMs >= durationMs) seek(0)
        playing = true
        // Reset so the first tick does not count the time spent paused.
        lastTickUptime = SystemClock.uptimeMillis()
        handler.post(ticker)
        emitPosition()
    }

    fun pause() {
        if (!playing) return
        playing = false
        handler.removeCallbacks(ticker)
        emitPosition()
    }

    fun cycleSpeed() {
        // An exact match works because speed is only ever one of these values.
        val i = speeds.indexOfFirst { it == speed }
        speed = if (i < 0) speeds[2] else speeds[(i + 1) % speeds.size]   // default 1× if unknown
        emitPosition()
    }

    fun stepFrame() {
        pause()
        // Dispatch up to and including the next spectrum frame after current playhead.
        var i = cursor
        while (i < records.size) {
            val r = records[i]
            if (r is KdSpectrum) {
                // Raw chunks up to this frame are skipped for good, since the cursor moves past
                // them.
                dispatchUpTo(r.tRelMs, includeRaw = false)
                playheadMs = r.tRelMs
                emitPosition()
                return
            }
            i++
        }
    }

    fun stepFrameBack() {
        pause()
        // Reverse-search for the previous spectrum node before the current playhead.
        var tTarget = -1L
        for (i in records.size - 1 downTo 0) {
            val r = records[i]
            // Strictly earlier, so repeated presses walk back instead of sticking on the current
            // frame.
            if (r is KdSpectrum && r.tRelMs < playheadMs) { tTarget = r.tRelMs; break }
        }
        seek(if (tTarget < 0) 0 else tTarget)
    }

    fun seek(target: Long) {
        playheadMs = target.coerceIn(0, durationMs)
        // Move cursor to first record with tRelMs > playheadMs.
        cursor = upperBound(playheadMs)
        // Fill the waterfall with a pre-roll so scrubbing doesn't leave a black gap.
        sink.onClearHistory()
        var preRoll = 0                // count spectrum frames packed back
        var dispFrom = cursor - 1
        // Stops right after counting the 256th frame, so dispFrom+1 is that oldest frame.
        while (dispFrom >= 0 && preRoll < PREFILL_ROWS) {
            if (records[dispFrom] is KdSpectrum) preRoll++
            dispFrom--
        }
        // Dispatch the pre-roll in time order, skipping raw chunks.
        for (idx in dispFrom + 1 until cursor) {
            // Raw audio is not replayed on a scrub. Stats still pass, so currentSr is set before
            // later frames.
            if (records[idx] is KdRaw) continue
            dispatch(records[idx])
        }
        emitPosition()
    }

    fun paintInitial() { seek(0) }

    // ── internals ───────────────────────────────────────────────────────────

    private val ticker = object : Runnable {
        override fun run() {
            if (!playing) return
            val now = SystemClock.uptimeMillis()
            val dt = (now - lastTickUptime).coerceAtLeast(0)
            lastTickUptime = now
            // The fraction is lost per tick: 17 ms at 0.25× adds 4, dropping 0.25 ms.
            playheadMs += (dt * speed).toLong()
            if (playheadMs >= durationMs) {
                playheadMs = durationMs
                // Everything up to the end is flushed before pausing, and pause() emits the final
                // position.
                dispatchUpTo(durationMs)
                pause()
                return
            }
            dispatchUpTo(playheadMs)
            emitPosition()
            handler.postDelayed(this, 16L)
        }
    }

    private fun dispatchUpTo(ms: Long, includeRaw: Boolean = true) {
        // Inclusive, so a record at exactly ms is sent on this tick.
        while (cursor < records.size && records[cursor].tRelMs <= ms) {
            if (!includeRaw && records[cursor] is KdRaw) { cursor++; continue }
            dispatch(records[cursor])
            cursor++
        }
    }

    private fun dispatch(r: KdRecord) {
        when (r) {
            is KdStats -> {
                // Non-positive rates keep the previous one, which starts from the header rate.
                if (r.sampleRateHz > 0) currentSr = r.sampleRateHz.toDouble()
                sink.onStats(r.tRelMs, r.ratio, r.peakRatio, r.eventCount)
            }
            is KdSpectrum -> {
                // Reconstruct a float spectrum for the existing renderer.
                val floats = FloatArray(r.quant.size)
                for (i in 0 until r.quant.size) floats[i] = KdLog.dequant(r.quant[i].toInt())
                // Quick peak: find max bin index and its dB.
                var peakBin = 0; var peakDb = Float.NEGATIVE_INFINITY
                // Bins 0 and 1 are skipped. With two or fewer bins, peakBin stays 0 and peakDb
                // stays negative infinity.
                for (i in 2 until r.quant.size) {
                    if (floats[i] > peakDb) { peakDb = floats[i]; peakBin = i }
                }
                // Bin spacing follows the header's FFT size: bin 100 at 48000 Hz and 1024 points
                // gives 4687.5 Hz.
                val freqHz = peakBin * currentSr / log.header.fftSize
                sink.onSpectrum(floats, freqHz, peakDb, currentSr)
            }
            is KdEvent -> Unit
            is KdRaw -> sink.onRaw(r.tRelMs, r.channelId, r.sampleCount, r.samples, currentSr)
        }
    }

    /** Index of the first record with tRelMs>ms, or records.size if none. */
    private fun upperBound(ms: Long): Int {
        var lo = 0; var hi = records.size
        while (lo < hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (records[mid].tRelMs <= ms) lo = mid + 1 else hi = mid
        }
        return lo
    }

    private fun emitPosition() = sink.onPosition(playheadMs, durationMs, playing, speedLabel())

    /**
     * Whole speeds show without decimals: 2.0 gives "2×", 0.25 gives "0.25×".
     */
    private fun speedLabel(): String = if (speed == speed.toLong().toDouble())
        "${speed.toLong()}×" else "${speed}×"

    companion object {
        /**
         * Number of spectrum frames replayed on seek to refill the waterfall.
         */
        private const val PREFILL_ROWS = 256
    }
}
