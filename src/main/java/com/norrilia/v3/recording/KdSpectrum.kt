/*
 * One quantized spectrum frame for a channel at a relative timestamp.
 */
package com.norrilia.v3.recording

class KdSpectrum(
    override val tRelMs: Long,
    val channelId: Int,
    val quant: ByteArray
) : KdRecord
