/*
 * A snapshot of statistics for one channel at a relative timestamp, one of the KdRecord kinds in a
 * .kdlog file.
 */
package com.norrilia.v3.recording

class KdStats(
    override val tRelMs: Long,
    val channelId: Int,
    val ratio: Float,
    val peakRatio: Float,
    val peakDb: Float,
    val peakFreqHz: Float,
    val eventCount: Long,
    val knockFlag: Boolean,
    val sampleRateHz: Int,
    val vpp: Int,
    val clipping: Int
) : KdRecord
