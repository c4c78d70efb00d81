package com.norrilia.v3

import android.content.Context
import android.content.SharedPreferences

/**
 * Developer/tuning panel unlock state (key "unlocked" in prefs
 * "support_panel").
 *
 * Rapid taps unlock the hidden "Support" panel; the tap count and time
 * window are defined here.
 *
 * State only touches its own "unlocked" flag.
 */
object SupportPanel {
    private const val PREFS_NAME = "support_panel"
    private const val KEY_UNLOCKED = "unlocked"

    /** The hidden panel unlocks after this many rapid taps... */
    const val UNLOCK_TAPS_REQUIRED = 7

    /** ...within this many milliseconds. */
    const val UNLOCK_TAP_WINDOW_MS = 2000L

    /** From this many accumulated taps onward, a countdown of remaining taps is shown. */
    const val UNLOCK_TAP_COUNTDOWN_THRESHOLD = 4

    /**
     * A missing key reads as locked.
     */
    fun isUnlocked(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_UNLOCKED, false)

    fun unlock(ctx: Context) {
        // apply() persists in the background but updates the in-memory value at once, so a
        // following isUnlocked in this process already sees it.
        prefs(ctx).edit().putBoolean(KEY_UNLOCKED, true).apply()
    }

    fun lock(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_UNLOCKED, false).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
