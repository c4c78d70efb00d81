package com.norrilia.v3.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 1–10 kHz band-pass for the scope display. RBJ cookbook biquads, Q = 1/√2: one
 * direct-form-I high-pass stage (1 kHz) feeding one direct-form-I low-pass stage
 * (ceiling 10 kHz, clamped below Nyquist).
 *
 * Reads samples from `src` and writes the filtered result to `dst`.
 */
class ScopeBandPass {

    private var rateHz = 0
    // High-pass followed by low-pass: direct-form-I state per stage.
    private val hp = DoubleArray(5) // b0,b1,b2,a1,a2  (high-pass)
    private val lp = DoubleArray(5) // low-pass
    private var hx1 = 0.0; private var hx2 = 0.0; private var hy1 = 0.0; private var hy2 = 0.0
    private var lx1 = 0.0; private var lx2 = 0.0; private var ly1 = 0.0; private var ly2 = 0.0

    fun reset() {
        hx1 = 0.0; hx2 = 0.0; hy1 = 0.0; hy2 = 0.0
        lx1 = 0.0; lx2 = 0.0; ly1 = 0.0; ly2 = 0.0
    }

    /** Filter [n] samples from [src] into [dst] at [sampleRateHz]. */
    fun process(src: ShortArray, dst: ShortArray, n: Int, sampleRateHz: Int) {
        // A non-positive rate leaves dst untouched.
        if (sampleRateHz <= 0) return
        // Any rate change, including the first call while rateHz is 0, rebuilds coefficients and
        // zeroes all filter history.
        if (sampleRateHz != rateHz) configure(sampleRateHz)

        // n must not exceed either array's size.
        for (i in 0 until n) {
            val x = src[i].toDouble()
            // High-pass stage (direct form I)
            val h = hp[0] * x + hp[1] * hx1 + hp[2] * hx2 - hp[3] * hy1 - hp[4] * hy2
            hx2 = hx1; hx1 = x; hy2 = hy1; hy1 = h
            // Low-pass stage (direct form I)
            val l = lp[0] * h + lp[1] * lx1 + lp[2] * lx2 - lp[3] * ly1 - lp[4] * ly2
            lx2 = lx1; lx1 = h; ly2 = ly1; ly1 = l

            // Clamp before narrowing, because toShort keeps only the low 16 bits and would wrap
            // overflow into the opposite sign.
            dst[i] = l.coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
    }

    private fun configure(sampleRateHz: Int) {
        rateHz = sampleRateHz
        // Clamp the low-pass below Nyquist so the coefficients stay stable.
        val ceil = minOf(HIGH_HZ, sampleRateHz * 0.45)
        biquad(hp, LOW_HZ, sampleRateHz, highPass = true)
        biquad(lp, ceil, sampleRateHz, highPass = false)
        reset()
    }

    /** RBJ biquad → normalized (b0,b1,b2,a1,a2). */
    private fun biquad(c: DoubleArray, f0: Double, fs: Int, highPass: Boolean) {
        val w0 = 2.0 * PI * f0 / fs
        val cos = cos(w0)
        val sin = sin(w0)
        val alpha = sin / (2.0 * Q)

        val b0: Double; val b1: Double; val b2: Double
        val a0: Double; val a1: Double; val a2: Double
        if (highPass) {
            b0 = (1 + cos) / 2; b1 = -(1 + cos); b2 = (1 + cos) / 2
        } else {
            b0 = (1 - cos) / 2; b1 = (1 - cos); b2 = (1 - cos) / 2
        }
        a0 = 1 + alpha; a1 = -2 * cos; a2 = 1 - alpha

        // Dividing by a0 makes it 1, so the loop omits it.
        c[0] = b0 / a0; c[1] = b1 / a0; c[2] = b2 / a0
        c[3] = a1 / a0; c[4] = a2 / a0
    }

    companion object {
        private const val Q = 0.70710678118654752440 // Butterworth (1/√2)
        const val LOW_HZ = 1_000.0   // high-pass corner — keep only 1–10 kHz
        const val HIGH_HZ = 10_000.0 // low-pass ceiling
    }
}
