/*
 * Streams a .kdlog recording. The constructor writes a little-endian header with zeroed totals.
 * Each write method appends one tagged record and updates counters through tally. close flushes
 * and closes the stream, then reopens the file with RandomAccessFile to patch the duration, record
 * and event totals and the channel mask in place. All writes must come before close, which ends
 * the stream.
 */
package com.norrilia.v3.recording

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Streaming .kdlog writer to a [File]. Header is emitted up front;
 * [close] back-patches the totals.
 */
class KdLogWriter @Throws(IOException::class) constructor(
    private val file: File,
    header: KdLogHeader
) {
    /**
     * FileOutputStream creates or truncates the file at construction, so an existing recording at
     * this path is overwritten.
     */
    private val out = BufferedOutputStream(FileOutputStream(file))
    /**
     * One 64-byte buffer is reused by every record writer; the largest fixed part, a stats record,
     * takes 33 bytes.
     */
    private val scratch = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)

    private var recordCount = 0L
    private var eventCount = 0L
    /**
     * This holds the largest timestamp seen, not the last, so records that arrive out of order
     * still give the right duration.
     */
    private var maxTRelMs = 0L
    private val headerChannelMask = header.channelMask
    /**
     * One bit per raw channel written, with bit 0 for channel 1.
     */
    private var rawChannelMask = 0
    private var bytesWritten = 0L

    init {
        // Fields are packed in this order, and close seeks to KdLog.OFF_DURATION and
        // OFF_CHANNEL_MASK, so changing the order or width of any field before the channel mask
        // breaks the back-patch. A long serial or fwVersion overflows the 256 bytes with
        // BufferOverflowException.
        val h = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN)
        h.put(KdLog.MAGIC)
        h.putShort(header.formatVer.toShort())
        h.putInt(0)                       // durationMs      — filled at close
        h.putInt(0)                       // recordCount     — filled at close
        h.putInt(0)                       // eventCount      — filled at close
        h.putLong(header.startUnixMs)
        h.putInt(header.startBoardMs.toInt())
        h.putInt(header.sampleRateHz)
        h.put(header.channelMask.toByte())
        h.putShort(header.binCount.toShort())
        h.putShort(header.fftSize.toShort())
        h.putShort(header.spectrumHz.toShort())
        h.put(header.magFormat.toByte())
        h.putFloat(header.dbFloor)
        h.putFloat(header.dbCeil)
        putLp(h, header.serial)
        putLp(h, header.fwVersion)
        h.putFloat(header.thresholdRatio)
        h.putFloat(header.bandLowHz)
        h.putFloat(header.bandHighHz)
        out.write(h.array(), 0, h.position())
        bytesWritten += h.position()
    }

    /** Writes a UTF-8 string prefixed with its 16-bit byte length. */
    private fun putLp(b: ByteBuffer, s: String) {
        // The prefix counts UTF-8 bytes, not characters: a two-byte character such as é adds 2.
        val bytes = s.toByteArray(Charsets.UTF_8)
        b.putShort(bytes.size.toShort())
        b.put(bytes)
    }

    fun writeSpectrum(tRelMs: Long, channelId: Int, quant: ByteArray) {
        scratch.clear()
        scratch.put(KdLog.REC_SPECTRUM.toByte())
        // Timestamps are stored as 32-bit values; toInt keeps only the low 32 bits.
        scratch.putInt(tRelMs.toInt())
        scratch.put(channelId.toByte())
        out.write(scratch.array(), 0, scratch.position())
        // No length field precedes quant, so the record itself does not hold its size.
        out.write(quant)
        bytesWritten += scratch.position() + quant.size
        tally(tRelMs)
    }

    fun writeStats(r: KdStats) {
        scratch.clear()
        scratch.put(KdLog.REC_STATS.toByte())
        scratch.putInt(r.tRelMs.toInt())
        scratch.put(r.channelId.toByte())
        scratch.putFloat(r.ratio)
        scratch.putFloat(r.peakRatio)
        scratch.putFloat(r.peakDb)
        scratch.putFloat(r.peakFreqHz)
        // This is the stats record's own count, separate from the writer's eventCount, which only
        // writeEvent advances.
        scratch.putInt(r.eventCount.toInt())
        scratch.put((if (r.knockFlag) 1 else 0).toByte())
        scratch.putShort(r.sampleRateHz.toShort())
        scratch.putShort(r.vpp.toShort())
        scratch.putShort(r.clipping.toShort())
        out.write(scratch.array(), 0, scratch.position())
        bytesWritten += scratch.position()
        tally(r.tRelMs)
    }

    fun writeEvent(r: KdEvent) {
        scratch.clear()
        scratch.put(KdLog.REC_EVENT.toByte())
        scratch.putInt(r.tRelMs.toInt())
        scratch.put(r.channelId.toByte())
        scratch.put(r.kind.toByte())
        scratch.putFloat(r.freqHz)
        scratch.putFloat(r.ratio)
        scratch.putFloat(r.peakRatio)
        out.write(scratch.array(), 0, scratch.position())
        bytesWritten += scratch.position()
        eventCount++
        tally(r.tRelMs)
    }

    /** Streaming raw PCM chunk — channelId is 1..8 (the concrete mic). */
    fun writeRaw(tRelMs: Long, channelId: Int, samples: ShortArray, sampleCount: Int) {
        require(sampleCount in 0..samples.size) { "sampleCount out of range" }
        require(sampleCount <= KdLog.MAX_RAW_SAMPLES_PER_RECORD) { "sampleCount too large" }
        require(channelId in 1..8) { "channelId out of range" }
        scratch.clear()
        scratch.put(KdLog.REC_RAW.toByte())
        scratch.putInt(tRelMs.toInt())
        scratch.put(channelId.toByte())
        scratch.putShort(sampleCount.toShort())
        out.write(scratch.array(), 0, scratch.position())
        // Samples are packed little-endian by hand: -2 (0xFFFE) becomes bytes 0xFE then 0xFF, so
        // the payload is sampleCount*2 bytes.
        val bytes = ByteArray(sampleCount * 2)
        var j = 0
        for (i in 0 until sampleCount) {
            val s = samples[i].toInt()
            bytes[j++] = (s and 0xFF).toByte()
            bytes[j++] = ((s shr 8) and 0xFF).toByte()
        }
        out.write(bytes)
        bytesWritten += scratch.position() + sampleCount * 2
        // Channel 3 sets bit 2 (0x04); close ORs these bits into the header mask.
        rawChannelMask = rawChannelMask or (1 shl (channelId - 1))
        tally(tRelMs)
    }

    private fun tally(tRel: Long) {
        // Every record type counts toward recordCount, raw chunks included.
        recordCount++
        if (tRel > maxTRelMs) maxTRelMs = tRel
    }

    /**
     * Finalize: flush, close and back-patch the
     * duration/recordCount/eventCount header fields and the channel mask.
     */
    fun close() {
        try {
            // use closes the buffered stream after flushing, so all data is written to the file
            // before it is reopened.
            out.use { it.flush() }
            // Back-patch by reopening the file.
            RandomAccessFile(file, "rw").use { f ->
                val totals = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                // The duration written is the largest timestamp, truncated to 32 bits like the
                // record timestamps.
                totals.putInt(maxTRelMs.toInt())
                totals.putInt(recordCount.toInt())
                totals.putInt(eventCount.toInt())
                // durationMs @ 8, recordCount @ 12, eventCount @ 16
                f.seek(KdLog.OFF_DURATION.toLong()); f.write(totals.array())
                // OR the streamed raw-channel bits into channelMask @ 36
                f.seek(KdLog.OFF_CHANNEL_MASK.toLong()); f.write(headerChannelMask or rawChannelMask)
            }
        } catch (t: Throwable) {
            // The caller is told, since the file may then lack data or its header totals.
            throw IOException("recording not finalized: ${t.message}", t)
        }
    }

    val bytes: Long get() = bytesWritten
    val records: Long get() = recordCount
    val events: Long get() = eventCount
    val durationMs: Long get() = maxTRelMs
}
