package com.norrilia.v3.audio

/**
 * Jitter ring buffer between the incoming audio stream and the speaker.
 *
 * - Overflow drops the oldest samples; underrun reads silence.
 * - [fadeOut]/[fadeIn] ramp a gain over [fadeSamples] so play/pause never clicks.
 *
 * Gap arithmetic lives in [AudioGapPolicy]; this class only applies the returned [GapResult].
 */
class AudioPipe(
    capacitySamples: Int,
    private val fadeSamples: Int = 660,
    private var gain: Float = 0.7f,
) {
    /**
     * capacitySamples must be positive, since every index wraps with % ring.size.
     */
    private val ring = FloatArray(capacitySamples)
    private val lock = Any()
    /**
     * head is the write index and tail the read index; head == (tail + count) % ring.size.
     */
    private var head = 0
    private var tail = 0
    private var count = 0

    /**
     * Starting at 0 with fadedOut true keeps the output silent until fadeIn().
     */
    private var fade = 0f
    private var fadeDir = 0 // +1 in, -1 out, 0 steady
    private var fadedOut = true

    var droppedSamples = 0L
        private set
    var underrunSamples = 0L
        private set

    val bufferedSamples: Int get() = synchronized(lock) { count }
    val fadeSampleCount: Int get() = fadeSamples
    val isFadedOut: Boolean get() = synchronized(lock) { fadedOut }
    /** True when audio is playing (not faded out and not fading out). */
    val isAudible: Boolean get() = synchronized(lock) { !fadedOut && fadeDir >= 0 }

    /**
     * Gain is applied in process() at push time, so samples already buffered keep their old gain.
     */
    fun setGain(g: Float) {
        gain = g
    }

    private var lastSeq = -1L
    // Timeline fallback when only a monotonic t_rel_ms exists.
    private var lastTRelMs = -1L

    /**
     * The ramp resumes from the current fade level, so reversing a fade-out midway does not jump.
     */
    fun fadeIn() {
        synchronized(lock) {
            fadedOut = false
            fadeDir = 1
            if (fade >= 1f) { fade = 1f; fadeDir = 0 }
        }
    }

    /**
     * fadedOut turns true only when read() finishes the ramp; isAudible goes false at once.
     */
    fun fadeOut() {
        synchronized(lock) {
            if (!fadedOut) fadeDir = -1
        }
    }

    /** Fill [buffer] with the next [n] samples for the speaker. Underrun is filled with
     * silence, then the fade is applied. Returns the number of real samples read. */
    fun read(buffer: FloatArray, offset: Int, n: Int): Int {
        synchronized(lock) {
            val real = minOf(n, count)
            for (i in 0 until real) {
                buffer[offset + i] = ring[tail]
                tail = (tail + 1) % ring.size
                count--
            }
            for (i in real until n) {
                buffer[offset + i] = 0f
                underrunSamples++
            }
            // The fade advances once per output sample, silence included: 660 samples span the
            // full ramp.
            for (i in 0 until n) {
                when (fadeDir) {
                    -1 -> {
                        fade -= 1f / fadeSamples
                        if (fade <= 0f) { fade = 0f; fadeDir = 0; fadedOut = true }
                    }
                    1 -> {
                        fade += 1f / fadeSamples
                        if (fade >= 1f) { fade = 1f; fadeDir = 0 }
                    }
                }
                buffer[offset + i] = buffer[offset + i] * fade
            }
            return real
        }
    }

    fun clear() {
        // The gap anchors reset so the next packet counts as the first. Fade state is left as it
        // is.
        synchronized(lock) { head = 0; tail = 0; count = 0; lastSeq = -1; lastSeqTs = 0L; lastTRelMs = -1L }
        bpZ1 = 0.0; bpZ2 = 0.0;
    }

    private var mode = ListenMode.NATURAL
    private var knockLow = 0f
    private var knockHigh = 0f
    private var bpB0 = 0.0; private var bpB1 = 0.0; private var bpB2 = 0.0; private var bpA1 = 0.0; private var bpA2 = 0.0; private var bpActive = false
    private var bpZ1 = 0.0; private var bpZ2 = 0.0; private var bpConfigRate = 0

    /**
     * Listen mode and knock-focus bandpass.
     *
     * KNOCK_FOCUS uses a Direct-Form-II-Transposed 2nd-order band-pass over [lowHz]..[highHz].
     * NATURAL mode is unfiltered.
     */
    fun setListeningMode(newMode: ListenMode, lowHz: Float, highHz: Float, sampleRateHz: Int) {
        this.mode = newMode
        this.knockLow = lowHz
        this.knockHigh = highHz
        configureBandpass(sampleRateHz)
    }

    private fun configureBandpass(sampleRateHz: Int) {
        // Zeroing bpConfigRate makes process() reconfigure when KNOCK_FOCUS is selected again.
        if (mode != ListenMode.KNOCK_FOCUS) { bpActive = false; bpZ1 = 0.0; bpZ2 = 0.0; bpConfigRate = 0; return }
        val lo = knockLow; val hi = knockHigh
        // An invalid band leaves the filter off, and the output is unfiltered.
        if (lo >= hi || lo <= 0f || sampleRateHz <= 0) {
            bpActive = false; bpZ1 = 0.0; bpZ2 = 0.0; bpConfigRate = 0; return
        }
        // With lo=200, hi=1800: fc=1000, Q=0.625. The bandwidth floor of 1 Hz keeps Q finite.
        val fc = (lo + hi) * 0.5
        val Q = fc / Math.max((hi - lo).toDouble(), 1.0)
        val w0 = 2.0 * Math.PI * fc / sampleRateHz.toDouble()
        val sinW = Math.sin(w0); val cosW = Math.cos(w0)
        val alpha = sinW / (2.0 * Q)
        // b0=alpha and b2=-alpha give a gain of exactly 1 at fc.
        val b0 = alpha; val b2 = -alpha; val a0 = 1.0 + alpha
        val a1 = -2.0 * cosW; val a2 = 1.0 - alpha
        bpB0 = b0 / a0; bpB1 = 0.0; bpB2 = b2 / a0
        bpA1 = a1 / a0; bpA2 = a2 / a0
        bpActive = true; bpConfigRate = sampleRateHz
    }

    /** Append samples without gap handling. */
    fun pushInt16(samples: ShortArray, offset: Int, n: Int, sampleRateHz: Int) {
        if (n <= 0) return
        // Filtering runs before taking the lock, so read() is not held up by per-sample work.
        val processed = process(samples, offset, n, sampleRateHz)
        synchronized(lock) { for (i in 0 until n) writeOneLocked(processed[i]) }
    }

    /** Append with sequence-based gap handling: holes are filled with silence; a reconnect
     * or an oversized gap empties the ring and resets the filter state. */
    fun pushInt16Sequenced(samples: ShortArray, offset: Int, n: Int, sampleRateHz: Int, sequence: Long, timestampMs: Long) {
        if (n <= 0) return
        val processed = process(samples, offset, n, sampleRateHz)
        var mustClear = false
        synchronized(lock) {
            val prevSeq = lastSeq
            val result = AudioGapPolicy.forSequence(
                prevSeq = prevSeq,
                seq = sequence,
                prevTs = lastSeqTs,
                ts = timestampMs,
                sampleCount = n,
                capSamples = ring.size,
            )
            if (result.kind == GapKind.CLEAR) {
                // The current packet was already filtered, so the filter reset applies from the
                // next packet on.
                mustClear = true; head = 0; tail = 0; count = 0
            } else {
                if (result.kind == GapKind.INSERT) {
                    // Silence goes in before the packet to keep later samples in time. Gap plus
                    // packet beyond capacity evicts the oldest samples.
                    for (k in 0 until result.silenceSamples) writeOneLocked(0f)
                }
            }
            for (i in 0 until n) writeOneLocked(processed[i])
            // Anchors advance even after CLEAR, so the next packet is measured against this one. A
            // repeated or late packet (NONE but not the next sequence) leaves them on the newest.
            if (result.kind != GapKind.NONE || prevSeq < 0 || ((sequence - prevSeq - 1L) and 0xFFFFL) == 0L) {
                lastSeq = sequence
                lastSeqTs = timestampMs
            }
        }
        if (mustClear) { bpZ1 = 0.0; bpZ2 = 0.0 }
    }

    private var lastSeqTs = 0L

    /** Append with timeline-based gap handling. */
    fun pushInt16Timed(samples: ShortArray, offset: Int, n: Int, sampleRateHz: Int, tRelMs: Long) {
        if (n <= 0) return
        val processed = process(samples, offset, n, sampleRateHz)
        synchronized(lock) {
            val result = AudioGapPolicy.forTimelineMs(
                prevTRelMs = lastTRelMs,
                tRelMs = tRelMs,
                sampleCount = n,
                sampleRateHz = sampleRateHz,
                capSamples = ring.size,
            )
            if (result.kind == GapKind.CLEAR) {
                // Unlike pushInt16Sequenced, the filter state is kept here.
                head = 0; tail = 0; count = 0
            } else {
                if (result.kind == GapKind.INSERT) {
                    for (k in 0 until result.silenceSamples) writeOneLocked(0f)
                }
            }
            for (i in 0 until n) writeOneLocked(processed[i])
            lastTRelMs = tRelMs
        }
    }

    private fun process(samples: ShortArray, offset: Int, n: Int, sampleRateHz: Int): FloatArray {
        // The filter is reconfigured lazily when the sample rate changes.
        if (mode == ListenMode.KNOCK_FOCUS && (!bpActive || bpConfigRate != sampleRateHz)) configureBandpass(sampleRateHz)
        val processed = FloatArray(n)
        for (i in 0 until n) {
            // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
            var s = samples[offset + i].toFloat() / 32768f
            if (bpActive) {
                val x = s.toDouble()
                val y = bpB0 * x + bpZ1
                bpZ1 = bpB1 * x - bpA1 * y + bpZ2   // DF-II-T: z1' = b1*x - a1*y + z2
                bpZ2 = bpB2 * x - bpA2 * y          // z2'   = b2*x - a2*y
                s = y.toFloat()
            }
            // tanh bounds output to (-1, 1). A full-scale input at gain 0.7 becomes about 0.604.
            processed[i] = Math.tanh((s * gain).toDouble()).toFloat()   // soft-clip
        }
        return processed
    }

    private fun writeOneLocked(s: Float) {
        // When full, the tail advances first, so the oldest sample is lost.
        if (count >= ring.size) {
            tail = (tail + 1) % ring.size
            count--
            droppedSamples++
        }
        ring[head] = s
        head = (head + 1) % ring.size
        count++
    }

    /** Converts int16 PCM to gain-scaled, tanh soft-clipped floats. */
    companion object {
        /**
         * Same conversion as process(), without the band-pass, using the gain passed in.
         */
        fun int16ToFloat(src: ShortArray, srcOffset: Int, dst: FloatArray, dstOffset: Int, n: Int, gain: Float) {
            for (i in 0 until n) {
                val s = src[srcOffset + i].toFloat() / 32768f
                dst[dstOffset + i] = Math.tanh((s * gain).toDouble()).toFloat()
            }
        }
    }
}
