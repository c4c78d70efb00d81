package com.norrilia.v3.recording

import kotlin.math.pow

object BandCheck {
    /**
     * Fraction of total spectral energy inside `[lowHz, highHz]`. Sums LINEAR power
     * (10^(dB/10)) of all [binsDb] bins as the denominator and only the bins whose index
     * falls inside the band as the numerator -> `(inBandEnergy / totalEnergy)` in [0.0, 1.0].
     * Returns 0.0 for empty input, a non-positive sample rate or no positive total energy.
     */
    fun inBandFraction(binsDb: FloatArray, lowHz: Double, highHz: Double, sampleRateHz: Double): Double {
        if (binsDb.isEmpty() || sampleRateHz <= 0.0) return 0.0
        val hzPerBin = sampleRateHz / KdLog.FFT_SIZE                       // 1024-pt FFT -> bin width
        // At 48 kHz each bin is 46.875 Hz, so lowHz 5000 truncates to bin 106.
        val lo = (lowHz / hzPerBin).toInt().coerceIn(0, binsDb.size - 1)
        // Coercing hi to at least lo means highHz below lowHz still yields a one-bin band.
        val hi = (highHz / hzPerBin).toInt().coerceIn(lo, binsDb.size - 1)
        var total = 0.0
        var band = 0.0
        binsDb.forEachIndexed { i, db ->
            val p = 10.0.pow(db / 10.0)
            total += p
            if (i in lo..hi) band += p
        }
        return if (total > 0.0) band / total else 0.0
    }
}
