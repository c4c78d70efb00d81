/*
 * Decodes .kdlog bytes into KdLogHeader and KdLogFile objects through a little-endian ByteBuffer
 * whose position advances with every read. Both readHeader and read call parseHeader first, which
 * checks the magic and leaves the buffer just past the header. read then walks records by their u8
 * kind tag until the data runs out, a record is cut short, or an unknown tag appears. A record is
 * added only after its whole payload is read, so a truncated last record is never kept. The u16
 * and u32 helpers turn signed reads into unsigned values.
 */
package com.norrilia.v3.recording

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

object KdLogReader {

    /** Reads ONLY the first 512 bytes of the file and parses the header from them. */
    fun readHeader(file: File): KdLogHeader = FileInputStream(file).use { inp ->
        val head = ByteArray(512)
        // A single read may return fewer than 512 bytes; on an empty file it returns -1, which is
        // clamped to a zero-length buffer.
        val n = inp.read(head)
        // If the header (including its two strings) extends past the bytes read, parseHeader
        // throws BufferUnderflowException.
        parseHeader(ByteBuffer.wrap(head, 0, if (n > 0) n else 0).order(ByteOrder.LITTLE_ENDIAN))
    }

    /** Parses the whole file; a torn/partial trailing record is silently dropped. */
    fun read(file: File): KdLogFile {
        // The whole file is loaded into memory; parseHeader leaves the position at the first
        // record.
        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val header = parseHeader(buf)
        val all = ArrayList<KdRecord>()
        val events = ArrayList<KdEvent>()
        try {
            // Five bytes is the smallest record prefix: one kind byte plus the u32 tRel.
            while (buf.remaining() >= 5) {
                val kind = buf.get().toInt() and 0xFF
                val t = u32(buf)
                when (kind) {
                    KdLog.REC_SPECTRUM -> {
                        val cid = buf.get().toInt() and 0xFF
                        // `break` inside `when` ends the while loop, so a short spectrum stops
                        // parsing; with 512 bins a full record is 1+4+1+512 = 518 bytes.
                        if (buf.remaining() < header.binCount) break
                        val m = ByteArray(header.binCount); buf.get(m)
                        all.add(KdSpectrum(t, cid, m))
                    }
                    KdLog.REC_STATS -> {
                        val cid = buf.get().toInt() and 0xFF
                        // Kotlin evaluates arguments left to right, so the fields are read in wire
                        // order: four floats, a u32, a flag byte and three u16 values (27 bytes
                        // after the channel id).
                        all.add(KdStats(t, cid, buf.float, buf.float, buf.float, buf.float,
                            u32(buf), buf.get() != 0.toByte(), u16(buf), u16(buf), u16(buf)))
                    }
                    KdLog.REC_EVENT -> {
                        val cid = buf.get().toInt() and 0xFF
                        val eventKind = buf.get().toInt() and 0xFF
                        val ev = KdEvent(t, cid, eventKind, buf.float, buf.float, buf.float)
                        all.add(ev); events.add(ev)
                    }
                    KdLog.REC_RAW -> {
                        val cid = buf.get().toInt() and 0xFF
                        val n = u16(buf)
                        // n comes from a u16, so a payload is at most 65535 * 2 = 131070 bytes.
                        if (buf.remaining() < n * 2) break
                        val ss = ShortArray(n) { buf.short }
                        all.add(KdRaw(t, cid, n, ss))
                    }
                    else -> break // unknown kind -> stop gracefully
                }
            }
        } catch (e: Throwable) { /* torn tail -> keep what parsed */ }
        // Only `all` is sorted, and sortBy keeps equal timestamps in file order; `events` keeps
        // the order it was read in.
        if (all.size > 1) all.sortBy { it.tRelMs } // stable sort into non-decreasing tRelMs
        return KdLogFile(header, all, events)
    }

    // -- header --
    private fun parseHeader(buf: ByteBuffer): KdLogHeader {
        val magic = ByteArray(6); buf.get(magic)
        // A mismatch throws IllegalArgumentException; an input shorter than 6 bytes throws
        // BufferUnderflowException from the get above.
        if (!magic.contentEquals(KdLog.MAGIC)) throw IllegalArgumentException("Not a .kdlog file (bad magic).")
        val ver = u16(buf)
        val durationMs = u32(buf)
        val recordCount = u32(buf)
        val eventCount = u32(buf)
        val startUnixMs = buf.long
        val startBoardMs = u32(buf)
        val sampleRateHz = buf.int
        val channelMask = buf.get().toInt() and 0xFF
        val binCount = u16(buf)
        val fftSize = u16(buf)
        val spectrumHz = u16(buf)
        val magFormat = buf.get().toInt() and 0xFF
        val dbFloor = buf.float
        val dbCeil = buf.float
        // Reads a u16 byte length and then that many UTF-8 bytes; a length of 0 gives an empty
        // string. The serial length prefix sits at offset 52, right after dbCeil at 48.
        fun lp(): String { val ln = u16(buf); val b = ByteArray(ln); buf.get(b); return String(b, StandardCharsets.UTF_8) }
        val serial = lp(); val fwVersion = lp()
        // threshold/band tail: read from version 2 on when present, otherwise 0/0/0
        var tRatio = 0f; var bLo = 0f; var bHi = 0f
        // In read, the remaining bytes include the records, so only the version check stops this
        // from consuming record bytes on version 1 files.
        if (ver >= 2 && buf.remaining() >= 12) { tRatio = buf.float; bLo = buf.float; bHi = buf.float }
        return KdLogHeader(ver, durationMs, recordCount, eventCount, startUnixMs, startBoardMs,
            sampleRateHz, channelMask, binCount, fftSize, spectrumHz, magFormat, dbFloor, dbCeil,
            serial, fwVersion, tRatio, bLo, bHi)
    }

    /**
     * Masking undoes sign extension, so the short -1 becomes 65535.
     */
    private fun u16(b: ByteBuffer): Int = b.short.toInt() and 0xFFFF
    /**
     * Same idea for 32 bits: the int -1 becomes 4294967295L.
     */
    private fun u32(b: ByteBuffer): Long = b.int.toLong() and 0xFFFFFFFFL
}
