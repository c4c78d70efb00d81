package com.norrilia.v3.recording

/** Streaming raw PCM chunk on one concrete mic channel (1..8). */
class KdRaw(
    override val tRelMs: Long,
    val channelId: Int,
    val sampleCount: Int,
    val samples: ShortArray
) : KdRecord
