package com.norrilia.v3.audio

/**
 * Pure gap policy: decides whether a missing stretch of audio is filled with
 * silence, ignored, or treated as a reset of the stream.
 */
object AudioGapPolicy {

    /**
     * Sequence-based gap handling.
     *
     * @param prevSeq previous packet sequence; <0 means none.
     * @param seq current packet sequence.
     * @param prevTs previous packet timestamp (for reconnect reset rule).
     * @param ts current packet timestamp.
     */
    fun forSequence(
        prevSeq: Long,
        seq: Long,
        prevTs: Long,
        ts: Long,
        sampleCount: Int,
        capSamples: Int,
    ): GapResult {
        // A negative prevSeq means no earlier packet, so there is nothing to measure against.
        if (prevSeq < 0) return GapResult.NONE

        // This check must run before the wrap arithmetic: prevSeq=500, seq=0 would otherwise count
        // (0-500-1) and 0xFFFF = 65035 holes.
        if (seq <= 1L && prevSeq >= 2L && ts < prevTs) {
            // Reconnect: sequence restarted and the timestamp went backwards. Reset anchor (no insert).
            return GapResult.CLEAR
        }

        // Examples: prevSeq=10, seq=13 gives 2; prevSeq=65535, seq=0 gives (-65536) and 0xFFFF =
        // 0, a clean wrap.
        val d = ((seq - prevSeq - 1L) and 0xFFFFL) // holes in [0..65535] with 16-bit wrap, 0 normally
        if (d == 0L) return GapResult.NONE
        // A repeated or late packet (at or behind prevSeq, timestamp not newer) leaves no hole; the
        // wrap would otherwise count it as up to 65535 missing packets.
        if (d >= 0x8000L && ts <= prevTs) return GapResult.NONE

        // Each missing packet is sized like the current one, and the Long product cannot overflow.
        val missingSamples = d * sampleCount
        if (missingSamples > capSamples) {
            // Too large to fill with silence; treat like a disconnect.
            return GapResult.CLEAR
        }
        // toInt is lossless here because the value is at most capSamples.
        return GapResult.insert(missingSamples.toInt())
    }

    /**
     * Timeline-based gap handling. Returns INSERT silence if the timeline advances
     * by more than one and a half frames; CLEAR if the gap exceeds the capacity.
     */
    fun forTimelineMs(
        prevTRelMs: Long,
        tRelMs: Long,
        sampleCount: Int,
        sampleRateHz: Int,
        capSamples: Int,
    ): GapResult {
        if (prevTRelMs < 0) return GapResult.NONE
        val dtMs = tRelMs - prevTRelMs
        // A timeline that stalls or steps back is ignored here and never resets.
        if (dtMs <= 0) return GapResult.NONE
        val frameMs = sampleCount * 1000.0 / sampleRateHz
        val gapMs = dtMs - frameMs
        // With 480 samples at 48000 Hz the frame is 10 ms; dt=16 ms gives a 6 ms gap (>5), so
        // round(6*48)=288 samples are inserted, while dt=15 ms is tolerated.
        if (gapMs <= frameMs / 2.0) return GapResult.NONE
        val gapSamples = Math.round(gapMs * sampleRateHz / 1000.0).toInt()
        if (gapSamples <= 0) return GapResult.NONE
        return if (gapSamples > capSamples) GapResult.CLEAR else GapResult.insert(gapSamples)
    }
}
