package com.norrilia.v3.recording

import kotlin.math.roundToInt

/**
 * Compact binary log format (`.kdlog`).
 *
 * Wire layout:
 *  - A header at offset 0 (magic, version, counts, timing, spectrum settings, length-prefixed
 *    serial and firmware strings, and from version 2 the threshold/band fields).
 *  - Records follow; a record = `[kind:u8][tRel:u32 LE]` + payload.
 *  - Multi-byte values are little-endian, read via java.nio.ByteBuffer.
 */
object KdLog {
    val MAGIC = byteArrayOf(0x4B, 0x44, 0x4C, 0x4F, 0x47, 0x00)  // "KDLOG" + 0x00  (6 bytes)
    const val FORMAT_VER = 3
    const val FFT_SIZE = 1024
    const val BIN_COUNT = 512

    // magFormat (header byte 43)
    const val MAG_FORMAT_LOG8 = 0

    // record kind tags (u8 prefix)
    const val REC_SPECTRUM = 0x10
    const val REC_STATS = 0x20
    const val REC_EVENT = 0x30
    const val REC_RAW = 0x50

    // event kinds (EVENT payload u8)
    const val EVENT_KNOCK = 0
    const val EVENT_SUSPECTED_MISSED = 1

    // limit of the u16 nSamples RAW field
    const val MAX_RAW_SAMPLES_PER_RECORD = 65535

    // header byte offsets
    const val OFF_DURATION = 8       // u32
    const val OFF_RECORD_COUNT = 12  // u32
    const val OFF_EVENT_COUNT = 16   // u32
    const val OFF_CHANNEL_MASK = 36  // u8

    const val DB_FLOOR = -120f       // dB clamp floor for the log-8 magnitude byte
    const val DB_CEIL = 0f           // dB clamp ceiling for the log-8 magnitude byte

    /**
     * Maps -120..0 dB linearly onto 0..255 in steps of about 0.47 dB; -60 dB gives 127.5, rounded
     * to 128.
     */
    fun quant(db: Float): Int {
        val c = db.coerceIn(DB_FLOOR, DB_CEIL)
        return (((c - DB_FLOOR) / (DB_CEIL - DB_FLOOR) * 255f).roundToInt()).coerceIn(0, 255)
    }

    /**
     * Masking reads a signed byte -1 as 255; dequant(128) is about -59.76 dB.
     */
    fun dequant(b: Int): Float = DB_FLOOR + (b and 0xFF) / 255f * (DB_CEIL - DB_FLOOR)
}
