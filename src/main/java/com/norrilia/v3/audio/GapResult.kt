/*
 * NONE and CLEAR carry zero samples; insert() sets the silence length.
 */
package com.norrilia.v3.audio

data class GapResult(val kind: GapKind, val silenceSamples: Int) {
    companion object {
        val NONE = GapResult(GapKind.NONE, 0)
        fun insert(samples: Int) = GapResult(GapKind.INSERT, samples)
        val CLEAR = GapResult(GapKind.CLEAR, 0)
    }
}
