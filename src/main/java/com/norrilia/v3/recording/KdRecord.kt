package com.norrilia.v3.recording

/**
 * One timed entry in a .kdlog file.
 */
sealed interface KdRecord { val tRelMs: Long }
