/*
 * NATURAL plays unfiltered audio; KNOCK_FOCUS applies a configured band-pass filter.
 */
package com.norrilia.v3.audio

enum class ListenMode { NATURAL, KNOCK_FOCUS }
