package com.norrilia.v3

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Apply Hann window + 1024-point FFT to a chunk of raw audio and extract
 * the magnitude in dB across the positive-frequency bins.
 *
 * Returns per-bin dB and a single peak-in-band reading, with band limits
 * set externally via [setBand].
 */
class SpectrumProcessor {

    /**
     * Result of one FFT pass.
     *
     * @param db    dB magnitude per FFT bin (length [FFT_N]/2 = 512).
     * @param peakFreqHz  frequency of the loudest bin inside the band,
     *                    or NaN if no bin was found.
     * @param peakLevelDb level of that peak in dB.  -Inf if no bin found.
     */
    data class SpectrumResult(
        val db: FloatArray,
        val peakFreqHz: Double,
        val peakLevelDb: Double,
    )

    /**
     * Bounds are read on every process call, so a setBand call applies from the next frame on.
     */
    @Volatile private var bandLowHz: Double = 5000.0
    @Volatile private var bandHighHz: Double = 8000.0

    /** Pre-computed Hann window. */
    private val window: DoubleArray = DoubleArray(FFT_N) { i ->
        0.5 * (1.0 - cos(2.0 * PI * i / (FFT_N - 1)))
    }

    /**
     * Scratch buffers shared across calls, so one instance must not run process on two threads at
     * once.
     */
    private val re = DoubleArray(FFT_N)
    private val im = DoubleArray(FFT_N)

    /** Limit the analysis to a frequency band.  Both bounds inclusive. */
    fun setBand(lowHz: Double, highHz: Double) {
        // Ordering here lets callers pass the bounds in either order.
        bandLowHz = min(lowHz, highHz)
        bandHighHz = max(lowHz, highHz)
    }

    /**
     * Compute a spectrum frame from a chunk of [FFT_N] PCM shorts.
     * Caller is responsible for passing exactly [FFT_N] samples; if the
     * input is the wrong size we throw.
     */
    fun process(samples: ShortArray): SpectrumResult {
        require(samples.size == FFT_N) {
            "SpectrumProcessor expects $FFT_N samples, got ${samples.size}"
        }

        // Apply window, normalise to [-1, 1].
        for (i in 0 until FFT_N) {
            // -32768 maps to exactly -1.0, and 32767 maps just below 1.0.
            val norm = samples[i].toDouble() / ADC_SCALE
            re[i] = norm * window[i]
            im[i] = 0.0
        }

        fftInPlace(re, im)

        // Convert the positive half to dB.  Power (re^2 + im^2) avoids
        // a sqrt per bin; dB = 10 * log10(power / (N/2)^2).
        val db = FloatArray(FFT_N / 2)
        // With this scale, a full-scale sine centred on a bin reads about -6 dB, because the Hann
        // window halves the coherent amplitude.
        val halfN2 = (FFT_N / 2).toDouble() * (FFT_N / 2).toDouble()
        // Only bins 0..511 are kept, so the Nyquist bin 512 is dropped.
        for (i in db.indices) {
            val p = (re[i] * re[i] + im[i] * im[i]) / halfN2
            db[i] = powerToDb(p).toFloat()
        }

        // About 43.08 Hz per bin at 44113 Hz, so the default 5000-8000 Hz band truncates to bins
        // 116..185.
        val binHz = currentSampleRateHz / FFT_N
        val lowBin = (bandLowHz / binHz).toInt().coerceIn(0, db.size - 1)
        // Coercing to at least lowBin keeps the range non-empty even when the band lies above
        // Nyquist.
        val highBin = (bandHighHz / binHz).toInt().coerceIn(lowBin, db.size - 1)

        var peakBin = -1
        var peakDb = Double.NEGATIVE_INFINITY
        for (i in lowBin..highBin) {
            val v = db[i].toDouble()
            // Strict comparison keeps the lowest bin on ties.
            if (v > peakDb) { peakBin = i; peakDb = v }
        }

        val peakFreq = if (peakBin >= 0) peakBin * binHz else Double.NaN
        return SpectrumResult(
            db = db,
            peakFreqHz = peakFreq,
            peakLevelDb = if (peakBin >= 0) peakDb else Double.NEGATIVE_INFINITY,
        )
    }

    /** Cooley-Tukey iterative FFT, in place. */
    private fun fftInPlace(re: DoubleArray, im: DoubleArray) {
        // Size must be a power of two, because the bit reversal and doubling stages assume it.
        val n = re.size
        // Bit-reversal permutation
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        // Butterfly stages
        var len = 2
        while (len <= n) {
            val half = len shr 1
            val ang = -2.0 * PI / len
            val wlenRe = cos(ang)
            val wlenIm = sin(ang)
            var blockStart = 0
            while (blockStart < n) {
                var wRe = 1.0
                var wIm = 0.0
                for (k in 0 until half) {
                    val a = blockStart + k
                    val b = a + half
                    val uRe = re[b]; val uIm = im[b]
                    val vRe = wRe * uRe - wIm * uIm
                    val vIm = wRe * uIm + wIm * uRe
                    re[b] = re[a] - vRe
                    im[b] = im[a] - vIm
                    re[a] += vRe
                    im[a] += vIm
                    // The twiddle is advanced by complex multiplication instead of a cos/sin per
                    // k.
                    val nwRe = wRe * wlenRe - wIm * wlenIm
                    wIm = wRe * wlenIm + wIm * wlenRe
                    wRe = nwRe
                }
                blockStart += len
            }
            len = len shl 1
        }
    }

    companion object {
        /** FFT size: 1024 -> ~43 Hz / bin at the default sample rate. */
        const val FFT_N = 1024

        /** Default assumed sample rate; overridden via [setSampleRate]. */
        const val SAMPLE_RATE_HZ = 44113.0

        /** ADC full-scale for 16-bit signed PCM. */
        const val ADC_SCALE = 32768.0

        /** Floor for power -> dB conversion, avoids -Inf on silent frames. */
        const val DB_FLOOR_POWER = 1e-20

        @Volatile var currentSampleRateHz: Double = SAMPLE_RATE_HZ
            private set

        fun setSampleRate(hz: Double) {
            // Zero, negative and NaN rates are ignored, which keeps binHz positive.
            if (hz > 0) currentSampleRateHz = hz
        }

        fun powerToDb(power: Double): Double {
            // The floor gives a minimum of -200 dB, so silent frames read -200 dB in every bin.
            val safe = if (power < DB_FLOOR_POWER) DB_FLOOR_POWER else power
            return 10.0 * log10(safe)
        }

        /** Convert bin index -> Hz at the currently configured sample rate. */
        fun binToHz(binIndex: Int): Double =
            binIndex.toDouble() * currentSampleRateHz / FFT_N
    }
}
