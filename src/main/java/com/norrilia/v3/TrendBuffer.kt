package com.norrilia.v3

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/**
 * In-memory ring of monitor emissions.
 *
 * The buffer is process-wide (object), thread-safe, and bounded.  Old
 * samples are dropped both by age (60 s) and by entry count (2048
 * samples).
 */
object TrendBuffer {

    /** Single timeline sample.  ratio is the per-tick detection metric. */
    data class Sample(
        /** uptimeMs from SystemClock.uptimeMillis() at the source tick. */
        val tMs: Long,
        /** Detection ratio for this tick. */
        val ratio: Float,
        /** Simple per-emit peak ratio. */
        val peakRatio: Float,
        /** Diagnostic band ratio.  NaN if unavailable. */
        val ks2PeakRatio: Float = Float.NaN,
    )

    /** Hard upper bound on sample count -- protects against runaway growth. */
    private const val RING_CAPACITY = 2048

    /** Drop samples older than this on every push. */
    const val MAX_HISTORY_MS = 60_000L

    private val lock = Any()
    private val ring = ArrayDeque<Sample>(RING_CAPACITY)

    /** Append a sample captured "now". */
    fun push(ratio: Float, peakRatio: Float, ks2PeakRatio: Float = Float.NaN) {
        // pushAt timestamps must use this same uptime clock for the age cutoff to hold.
        pushAt(SystemClock.uptimeMillis(), ratio, peakRatio, ks2PeakRatio)
    }

    /** Append a sample with an explicit timestamp. */
    fun pushAt(tMs: Long, ratio: Float, peakRatio: Float, ks2PeakRatio: Float = Float.NaN) {
        synchronized(lock) {
            ring.addLast(Sample(tMs, ratio, peakRatio, ks2PeakRatio))
            // The cutoff follows the newest timestamp, not the clock: pushing at 70000 ms drops
            // samples before 10000 ms, and one exactly 60 s old stays.
            val cutoff = tMs - MAX_HISTORY_MS
            // Only the front is trimmed, so timestamps are assumed to arrive in non-decreasing
            // order.
            while (ring.isNotEmpty() && ring.first().tMs < cutoff) {
                ring.removeFirst()
            }
            // Also enforce the count cap.
            while (ring.size > RING_CAPACITY) {
                ring.removeFirst()
            }
        }
    }

    /** Snapshot of all current samples, oldest first. */
    fun snapshot(): List<Sample> = synchronized(lock) { ring.toList() }

    /** Drop all samples. */
    fun clear() {
        synchronized(lock) { ring.clear() }
    }

    /** Most recent sample, or null if none. */
    fun latest(): Sample? = synchronized(lock) { ring.lastOrNull() }
}
