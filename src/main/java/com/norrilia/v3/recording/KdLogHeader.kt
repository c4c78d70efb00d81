/*
 * Decoded .kdlog header values as filled in by KdLogReader.parseHeader; u32 fields are widened to
 * Long and u8/u16 fields to Int so they stay non-negative.
 */
package com.norrilia.v3.recording

/**
 * The last three stay 0 when the version is below 2 or fewer than 12 bytes follow the two strings.
 */
class KdLogHeader(
    val formatVer: Int, val durationMs: Long, val recordCount: Long, val eventCount: Long,
    val startUnixMs: Long, val startBoardMs: Long, val sampleRateHz: Int, val channelMask: Int,
    val binCount: Int, val fftSize: Int, val spectrumHz: Int, val magFormat: Int,
    val dbFloor: Float, val dbCeil: Float, val serial: String, val fwVersion: String,
    // version 2 fields (0/0/0 when absent)
    val thresholdRatio: Float = 0f, val bandLowHz: Float = 0f, val bandHighHz: Float = 0f
)
