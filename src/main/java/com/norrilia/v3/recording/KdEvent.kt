package com.norrilia.v3.recording

/** An event record of a `.kdlog` file. */
class KdEvent(
    override val tRelMs: Long,
    val channelId: Int,
    val kind: Int,    // EVENT_*
    val freqHz: Float,
    val ratio: Float,
    val peakRatio: Float
) : KdRecord
