/*
 * Verdict kinds: no action, pad with silence, or empty the ring.
 */
package com.norrilia.v3.audio

enum class GapKind { NONE, INSERT, CLEAR }
