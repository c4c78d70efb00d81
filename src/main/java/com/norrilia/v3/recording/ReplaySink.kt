package com.norrilia.v3.recording

/** Receives what a [Player] emits while it plays a recording back. */
interface ReplaySink {
    fun onClearHistory()
    fun onStats(tRelMs: Long, ratio: Float, peakRatio: Float, eventCount: Long)
    fun onSpectrum(db: FloatArray, peakFreqHz: Double, peakDb: Float, sampleRateHz: Double)
    fun onRaw(tRelMs: Long, channelId: Int, sampleCount: Int, samples: ShortArray, sampleRateHz: Double)
    fun onPosition(positionMs: Long, durationMs: Long, playing: Boolean, speedLabel: String)
}
