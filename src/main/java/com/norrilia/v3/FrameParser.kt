package com.norrilia.v3

/**
 * Parses the binary protocol. Four frame types are handled:
 *
 *   0x01 — raw audio block (11 + N*2 bytes, N=1024)
 *   0x02 — summary frame (34 or 36 bytes total; the longer form adds sample_rate)
 *   0x03 — KS2 sub-channel raw audio block (12 + N*2 bytes).
 *          Carries channel_id + 1024 × s16 LE (N=1024). Only channel_id=1
 *          (KS2) is forwarded to the app.
 *   0x04 — KS2 summary frame (35 or 37 bytes total; the longer form adds sample_rate)
 *
 * Detection:
 *   - Sync byte at byte 0 (0x01..0x04); any other byte is treated as ASCII.
 *   - Length inferred from frame type + sample_count or a second-CRC probe,
 *     so both the short and the long summary frames are accepted.
 *   - CRC-16/CCITT-FALSE covers all bytes except the trailing CRC.
 *     On error, skip one byte and retry sync.
 *
 * Sequence tracking:
 *   - 0x01 seq: increments by 1 between consecutive packets. Gaps are
 *     counted in [seqGaps] but never drop payloads.
 *   - 0x02 carries the seq of the 0x01 it belongs to. [unpaired02] counts
 *     0x02 frames that don't match the pending 0x01, helping diagnose
 *     interleaving bugs.
 */
class FrameParser {

    data class Stats(
        val frames01: Long,
        val frames02: Long,
        val fps: Double,
        val crcErrors: Long,
        val seqGaps: Long,
        val unpaired02: Long,
        val peakDb: Float,
        val peakFreqHz: Float,
        val vpp: Int,
        val clipping: Int,
        val ratio: Float,
        val knockFlag: Boolean,
        val eventCount: Long,
        val peakRatio: Float,
        val sampleRateHz: Int,
    )

    // ---- Threading ----
    // All state mutated under `lock`. Callbacks fire on the thread that
    // called feed(), while the lock is held. Callers that touch Android UI
    // from callbacks should post onto the main Handler themselves.
    private val lock = Any()

    // Incoming byte buffer for potentially-fragmented notifications.
    // The consumed prefix is dropped once it grows past COMPACT_THRESHOLD.
    private var buf = ByteArray(0)
    /**
     * Index of the first unconsumed byte in buf. All frame offsets are relative to it.
     */
    private var pos = 0

    private var frames01: Long = 0
    private var frames02: Long = 0
    private var crcErrors: Long = 0
    private var seqGaps: Long = 0
    private var unpaired02: Long = 0
    /**
     * -1 means no 0x01 has been seen yet, so the first frame after start or reset never counts as
     * a gap.
     */
    private var lastSeq01 = -1
    private var pending01Seq = -1
    private var has01Pending = false

    // Latest snapshot of KS1 values (from most recent 0x02).
    private var lastPeakDb = Float.NaN
    private var lastPeakFreqHz = Float.NaN
    private var lastVpp = 0
    private var lastClipping = 0
    private var lastRatio = 0.0f
    private var lastKnockFlag = false
    private var lastEventCount = 0L
    private var lastPeakRatio = 0.0f
    private var lastSampleRateHz = DEFAULT_SAMPLE_RATE_HZ

    // KS2 counters; the values come from the last 0x04 frame for channel 1.
    private var frames03: Long = 0
    private var frames04: Long = 0
    private var lastKs2Ratio = 0.0f
    private var lastKs2PeakRatio = 0.0f
    private var lastKs2KnockFlag = false
    private var lastKs2EventCount = 0L

    // Sliding window for FPS: store (timestamp, frames01) pairs.
    private val fpsRing = ArrayDeque<LongArray>()

    // ---- Callbacks ----

    /** Fires for every complete 0x01 frame after CRC verification. */
    @Volatile var on01Samples: ((samples: ShortArray, t_sample_us: Long, seq: Int) -> Unit)? = null

    /** Fires for every complete 0x02 frame. */
    @Volatile var on02Stats: ((Stats, firmwareMillis: Long) -> Unit)? = null

    /**
     * Fires for every complete 0x03 frame from the KS2 sub-channel
     * (channel_id=1). Payload is raw samples only.
     */
    @Volatile var onKs2RawSamples: ((samples: ShortArray, t_sample_us: Long, seq: Int) -> Unit)? = null

    /** Fires for every ASCII line received (debug output from firmware). */
    @Volatile var onAsciiLine: ((String) -> Unit)? = null

    private val asciiBuilder = StringBuilder()

    // ---- Public API ----

    fun reset(): StringBuilder = synchronized(lock) {
        // Drops any partial frame and unfinished ASCII line. Callbacks stay registered.
        buf = ByteArray(0); pos = 0
        frames01 = 0; frames02 = 0; crcErrors = 0; seqGaps = 0; unpaired02 = 0
        lastSeq01 = -1; pending01Seq = -1; has01Pending = false
        lastPeakDb = Float.NaN; lastPeakFreqHz = Float.NaN
        lastVpp = 0; lastClipping = 0; lastRatio = 0f; lastKnockFlag = false
        lastEventCount = 0; lastPeakRatio = 0f
        lastSampleRateHz = DEFAULT_SAMPLE_RATE_HZ
        frames03 = 0
        frames04 = 0; lastKs2Ratio = 0f; lastKs2PeakRatio = 0f
        lastKs2KnockFlag = false; lastKs2EventCount = 0
        fpsRing.clear()
        asciiBuilder.clear()
    }

    /**
     * Handed the incoming bytes as individual fragments. Accumulates into
     * an internal buffer but drops consumed prefix periodically so we never
     * grow unbounded.
     */
    fun feed(bytes: ByteArray, length: Int = bytes.size) {
        synchronized(lock) {
            // Zero or negative lengths are ignored. A length larger than bytes.size makes
            // arraycopy throw.
            if (length <= 0) return
            // Append new bytes to the tail.
            val newBuf = ByteArray(buf.size - pos + length)
            // Only the unconsumed tail is carried over, so a partial frame left at pos survives
            // into the next call. Every feed copies all pending bytes again.
            System.arraycopy(buf, pos, newBuf, 0, buf.size - pos)
            System.arraycopy(bytes, 0, newBuf, buf.size - pos, length)
            buf = newBuf
            pos = 0

            parseLoop()

            // Compact when we've consumed a lot of the buffer.
            if (pos > COMPACT_THRESHOLD) {
                val keep = buf.size - pos
                val trimmed = ByteArray(keep)
                System.arraycopy(buf, pos, trimmed, 0, keep)
                buf = trimmed
                pos = 0
            }
        }
    }

    /** Latest KS1 ratio seen. */
    fun peekLatestRatio(): Float = synchronized(lock) { lastRatio }

    /** Latest KS1 peak_ratio as reported by the firmware. */
    fun peekLatestPeakRatio(): Float = synchronized(lock) { lastPeakRatio }

    /** Latest KS2 ratio seen. */
    fun peekKs2Ratio(): Float = synchronized(lock) { lastKs2Ratio }

    /** Latest KS2 peak_ratio as reported by the firmware. */
    fun peekKs2PeakRatio(): Float = synchronized(lock) { lastKs2PeakRatio }

    /** Current counters, with FPS computed over the last ~1 s. */
    fun snapshotStats(): Stats = synchronized(lock) {
        // The ring is trimmed first so the rate covers about the last second. For example, an
        // oldest entry 0.9 s ago with frames01=100 and frames01 now at 145 gives (145-100)/0.9 =
        // 50 fps.
        trimFpsRing(System.nanoTime())
        val fps = if (fpsRing.size >= 2) {
            val first = fpsRing.first()
            val last = System.nanoTime()
            val dtSec = (last - first[0]) / 1e9
            // Guards the division when the oldest entry has the same timestamp as now.
            if (dtSec > 0) (frames01 - first[1]) / dtSec else 0.0
        } else 0.0
        Stats(
            frames01, frames02, fps, crcErrors, seqGaps, unpaired02,
            lastPeakDb, lastPeakFreqHz, lastVpp, lastClipping,
            lastRatio, lastKnockFlag, lastEventCount, lastPeakRatio,
            lastSampleRateHz,
        )
    }

    /** Latest sample rate reported by the firmware. */
    fun peekSampleRateHz(): Int = synchronized(lock) { lastSampleRateHz }

    // ---- Parser ----

    private fun parseLoop() {
        while (true) {
            val avail = buf.size - pos
            if (avail < 1) return
            val b0 = buf[pos].toInt() and 0xFF

            when (b0) {
                HEADER_01 -> {
                    // All 9 header bytes must be present before sample_count at offsets 7..8 can
                    // be read.
                    if (avail < FRAME_01_HEADER_BYTES) return // wait for sample_count
                    val sampleCount = readU16(pos + 7)
                    if (sampleCount != EXPECTED_SAMPLE_COUNT) {
                        // Unexpected payload size — sync loss; resync.
                        pos += 1
                        continue
                    }
                    // 9 header bytes plus 2 CRC bytes. With 1024 samples the frame is 11 + 2048 =
                    // 2059 bytes.
                    val frameLen = 11 + sampleCount * 2
                    if (avail < frameLen) return // wait for full payload + footer

                    val crcExpected = readU16(pos + frameLen - 2)
                    val crcCalc = crc16(buf, pos, frameLen - 2)
                    if (crcExpected != crcCalc) {
                        crcErrors++
                        pos += 1
                        continue
                    }

                    val seq = readU16(pos + 1)
                    if (lastSeq01 >= 0) {
                        val expected = (lastSeq01 + 1) and 0xFFFF
                        // Seq wraps at 16 bits, so 65535 followed by 0 is not a gap. A repeated or
                        // backward seq is counted as a gap too.
                        if (seq != expected) seqGaps++
                    }
                    lastSeq01 = seq
                    // Each 0x01 overwrites the pending seq, so if two 0x01 frames arrive before
                    // their 0x02, the 0x02 for the first one is counted as unpaired.
                    pending01Seq = seq
                    has01Pending = true
                    frames01++

                    val now = System.nanoTime()
                    fpsRing.addLast(longArrayOf(now, frames01))
                    trimFpsRing(now)

                    val cb = on01Samples
                    if (cb != null) {
                        val samples = ShortArray(EXPECTED_SAMPLE_COUNT)
                        val off = pos + FRAME_01_HEADER_BYTES
                        for (i in 0 until EXPECTED_SAMPLE_COUNT) {
                            val lo = buf[off + i * 2].toInt() and 0xFF
                            val hi = buf[off + i * 2 + 1].toInt()
                            // Truncation to Short gives the signed value whatever the sign of hi.
                            // For example, bytes 0x34, 0xFF give 0xFF34, which is -204.
                            samples[i] = ((hi shl 8) or lo).toShort()
                        }
                        val t_us = readU32(pos + 3)
                        cb(samples, t_us, seq)
                    }

                    pos += frameLen
                }

                HEADER_02 -> {
                    if (avail < FRAME_02_SIZE_OLD) return
                    // Probe which length: try new-firmware (36) first iff we
                    // can validate CRC there, else fall back to old (34).
                    val sizeChoice = when {
                        // The 36-byte form is tried first. With fewer than 36 bytes buffered, null
                        // falls through to the 34-byte check below.
                        avail >= FRAME_02_SIZE_NEW -> {
                            val crcAtNew = readU16(pos + FRAME_02_SIZE_NEW - 2)
                            val crcCalcNew = crc16(buf, pos, FRAME_02_SIZE_NEW - 2)
                            if (crcAtNew == crcCalcNew) FRAME_02_SIZE_NEW else null
                        }
                        else -> null
                    }
                    val frameLen = sizeChoice ?: run {
                        val crcAtOld = readU16(pos + FRAME_02_SIZE_OLD - 2)
                        val crcCalcOld = crc16(buf, pos, FRAME_02_SIZE_OLD - 2)
                        when {
                            crcAtOld == crcCalcOld -> FRAME_02_SIZE_OLD
                            // When the 34-byte CRC fails but fewer than 36 bytes are buffered, the
                            // long form can't be ruled out yet, so this waits for more bytes
                            // instead of counting a CRC error.
                            avail < FRAME_02_SIZE_NEW -> return
                            else -> {
                                crcErrors++
                                pos += 1
                                continue
                            }
                        }
                    }

                    val seq = readU16(pos + 1)
                    val peakDb = readF32(pos + 7)
                    val peakFreqHz = readF32(pos + 11)
                    val vpp = readU16(pos + 15)
                    val clippingCount = readU16(pos + 17)
                    val ratio = readF32(pos + 19)
                    // Any nonzero byte counts as a knock.
                    val knockFlag = buf[pos + 23].toInt() and 0xFF != 0
                    val eventCount = readU32(pos + 24)
                    val peakRatio = readF32(pos + 28)

                    // sample_rate is present only in 36B frames.
                    val sampleRateHz: Int
                    if (frameLen == FRAME_02_SIZE_NEW) {
                        sampleRateHz = readU16(pos + 32)
                    } else {
                        sampleRateHz = DEFAULT_SAMPLE_RATE_HZ
                    }

                    frames02++

                    // Pair check: the 0x02 must match the pending 0x01 seq.
                    if (has01Pending && pending01Seq == seq) {
                        has01Pending = false
                    } else {
                        unpaired02++
                    }

                    lastPeakDb = peakDb
                    lastPeakFreqHz = peakFreqHz
                    lastVpp = vpp
                    lastClipping = clippingCount
                    lastRatio = ratio
                    lastKnockFlag = knockFlag
                    lastEventCount = eventCount
                    lastPeakRatio = peakRatio
                    lastSampleRateHz = sampleRateHz
                    // Called for every 0x02 frame, while the lock is held.
                    SpectrumProcessor.setSampleRate(sampleRateHz.toDouble())

                    // fps is always 0.0 in this callback; only snapshotStats computes it. The
                    // callback runs with the lock held.
                    on02Stats?.invoke(
                        Stats(
                            frames01, frames02, 0.0, crcErrors, seqGaps, unpaired02,
                            peakDb, peakFreqHz, vpp, clippingCount,
                            ratio, knockFlag, eventCount, peakRatio, sampleRateHz,
                        ),
                        readU32(pos + 3),
                    )

                    pos += frameLen
                }

                HEADER_04 -> {
                    // KS2 summary frame.
                    // Same probe pattern as 0x02: try new (37B) then old (35B)
                    // by matching the appropriate CRC offset.
                    if (avail < FRAME_04_SIZE_OLD) return
                    val sizeChoice = when {
                        avail >= FRAME_04_SIZE_NEW -> {
                            val crcAtNew = readU16(pos + FRAME_04_SIZE_NEW - 2)
                            val crcCalcNew = crc16(buf, pos, FRAME_04_SIZE_NEW - 2)
                            if (crcAtNew == crcCalcNew) FRAME_04_SIZE_NEW else null
                        }
                        else -> null
                    }
                    val frameLen = sizeChoice ?: run {
                        val crcAtOld = readU16(pos + FRAME_04_SIZE_OLD - 2)
                        val crcCalcOld = crc16(buf, pos, FRAME_04_SIZE_OLD - 2)
                        when {
                            crcAtOld == crcCalcOld -> FRAME_04_SIZE_OLD
                            // Same rule as for 0x02: a failed 35-byte CRC with under 37 bytes
                            // buffered means wait, not error.
                            avail < FRAME_04_SIZE_NEW -> return
                            else -> {
                                crcErrors++
                                pos += 1
                                continue
                            }
                        }
                    }

                    // Byte 1 selects the sub-channel. Only KS2_CHANNEL_ID updates the KS2 values,
                    // but frames04 and the sample rate change for any channel.
                    val channelId = buf[pos + 1].toInt() and 0xFF
                    val ks2Ratio = readF32(pos + 20)
                    val ks2Knock = (buf[pos + 24].toInt() and 0xFF) != 0
                    val ks2EventCount = readU32(pos + 25)
                    val ks2PeakRatio = readF32(pos + 29)

                    frames04++
                    if (channelId == KS2_CHANNEL_ID) {
                        lastKs2Ratio = ks2Ratio
                        lastKs2PeakRatio = ks2PeakRatio
                        lastKs2KnockFlag = ks2Knock
                        lastKs2EventCount = ks2EventCount
                    }
                    // The sample rate is taken from 37B frames; 35B frames
                    // fall back to the default.
                    val sr = if (frameLen == FRAME_04_SIZE_NEW) readU16(pos + 33) else DEFAULT_SAMPLE_RATE_HZ
                    // Whichever of 0x02 or 0x04 arrived last sets the rate. A short frame of
                    // either type resets it to the default.
                    lastSampleRateHz = sr
                    SpectrumProcessor.setSampleRate(sr.toDouble())

                    pos += frameLen
                }

                HEADER_03 -> {
                    // KS2 sub-channel raw audio block.
                    // Header layout: [0x03][channel_id u8][seq u16 LE]
                    //                [t_sample_us u32 LE]
                    //                [sample_count u16 LE] ... samples ... [crc16]
                    if (avail < FRAME_03_HEADER_BYTES) return
                    val sampleCount = readU16(pos + 8)
                    if (sampleCount != EXPECTED_SAMPLE_COUNT) {
                        // Sample-count mismatch = sync loss. Resync.
                        pos += 1
                        continue
                    }
                    // 10 header bytes plus 2 CRC bytes. With 1024 samples the frame is 12 + 2048 =
                    // 2060 bytes.
                    val frameLen = 12 + sampleCount * 2
                    if (avail < frameLen) return

                    val crcExpected = readU16(pos + frameLen - 2)
                    val crcCalc = crc16(buf, pos, frameLen - 2)
                    if (crcExpected != crcCalc) {
                        crcErrors++
                        pos += 1
                        continue
                    }

                    // Frames for other channels have already passed the CRC check and are counted
                    // in frames03.
                    val channelId = buf[pos + 1].toInt() and 0xFF
                    val seq = readU16(pos + 2)
                    frames03++

                    // Only KS2 (channel_id=1) is forwarded; other channels
                    // are counted and dropped.
                    if (channelId == KS2_CHANNEL_ID) {
                        val cb = onKs2RawSamples
                        if (cb != null) {
                            val samples = ShortArray(EXPECTED_SAMPLE_COUNT)
                            val off = pos + FRAME_03_HEADER_BYTES
                            for (i in 0 until EXPECTED_SAMPLE_COUNT) {
                                val lo = buf[off + i * 2].toInt() and 0xFF
                                val hi = buf[off + i * 2 + 1].toInt()
                                samples[i] = ((hi shl 8) or lo).toShort()
                            }
                            val t_us = readU32(pos + 4)
                            cb(samples, t_us, seq)
                        }
                    }

                    pos += frameLen
                }

                else -> {
                    // ASCII or unknown. Accumulate lines and forward on \n.
                    consumeAsciiByte(b0)
                    pos += 1
                }
            }
        }
    }

    private fun consumeAsciiByte(b: Int) {
        when {
            // Empty lines, such as a bare "\r\n", are not forwarded.
            b == '\n'.code -> {
                if (asciiBuilder.isNotEmpty()) {
                    val line = asciiBuilder.toString()
                    asciiBuilder.clear()
                    onAsciiLine?.invoke(line)
                }
            }
            b == '\r'.code -> Unit // swallow
            b in 0x20..0x7E -> {
                // Printable ASCII — accumulate; a line reaching 128 chars is discarded.
                if (asciiBuilder.length < ASCII_LINE_MAX_LEN) asciiBuilder.append(b.toChar())
                else asciiBuilder.clear()
            }
            else -> {
                // Non-printable byte outside a valid frame — discard so we
                // don't grow in response to garbage.
                asciiBuilder.clear()
            }
        }
    }

    private fun trimFpsRing(nowNs: Long) {
        val cutoffNs = nowNs - 1_000_000_000L
        // Entries are appended in nanoTime order, so removing from the front drops exactly those
        // older than one second.
        while (fpsRing.isNotEmpty() && fpsRing.first()[0] < cutoffNs) {
            fpsRing.removeFirst()
        }
    }

    // ---- Byte readers (little-endian) ----

    private fun readU16(off: Int): Int =
        (buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)

    /**
     * Returned as Long so values of 2^31 and above stay positive. A microsecond counter of 32 bits
     * wraps after about 4295 s, roughly 71.6 minutes.
     */
    private fun readU32(off: Int): Long =
        (buf[off].toLong() and 0xFF) or
        ((buf[off + 1].toLong() and 0xFF) shl 8) or
        ((buf[off + 2].toLong() and 0xFF) shl 16) or
        ((buf[off + 3].toLong() and 0xFF) shl 24)

    /**
     * Float bits are read little-endian, matching the integer readers.
     */
    private fun readF32(off: Int): Float =
        java.nio.ByteBuffer.wrap(buf, off, 4)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN).float

    companion object {
        const val HEADER_01 = 0x01
        const val HEADER_02 = 0x02
        const val HEADER_03 = 0x03
        const val HEADER_04 = 0x04
        private const val FRAME_01_HEADER_BYTES = 9     // sync + seq(2) + t_us(4) + sample_count(2)
        /**
         * The frame size is implied only by the CRC probe in parseLoop; no length field is read.
         */
        const val FRAME_02_SIZE_OLD = 34        // without sample_rate
        const val FRAME_02_SIZE_NEW = 36        // with sample_rate
        private const val FRAME_03_HEADER_BYTES = 10    // sync + channel_id + seq(2) + t_us(4) + sample_count(2)
        const val FRAME_04_SIZE_OLD = 35        // without sample_rate
        const val FRAME_04_SIZE_NEW = 37        // with sample_rate
        const val KS2_CHANNEL_ID = 1            // KS2 sub-channel
        const val EXPECTED_SAMPLE_COUNT = 1024
        // Fallback when a frame doesn't report a rate.
        const val DEFAULT_SAMPLE_RATE_HZ = 44113
        private const val COMPACT_THRESHOLD = 8192
        private const val ASCII_LINE_MAX_LEN = 128

        /**
         * CRC-16/CCITT-FALSE: poly=0x1021, init=0xFFFF, no reflect, xorout=0.
         * Verified with known test vector "123456789" → 0x29B1.
         */
        fun crc16(data: ByteArray, off: Int, len: Int): Int {
            var crc = 0xFFFF
            for (i in 0 until len) {
                crc = crc xor ((data[off + i].toInt() and 0xFF) shl 8)
                for (j in 0 until 8) {
                    crc = if ((crc and 0x8000) != 0) (crc shl 1) xor 0x1021 else (crc shl 1)
                    // Masking after every shift keeps crc within 16 bits.
                    crc = crc and 0xFFFF
                }
            }
            return crc
        }

        /**
         * Runs once when the companion is initialized. A mismatch makes check throw, so the class
         * fails to initialize.
         */
        init {
            val testVec = "123456789".toByteArray(Charsets.US_ASCII)
            val got = crc16(testVec, 0, testVec.size)
            check(got == 0x29B1) {
                "CRC-16/CCITT-FALSE self-check failed: got 0x${got.toString(16)}, expected 0x29B1"
            }
        }
    }
}
