package com.norrilia.v3.fwupdate

import java.util.Locale
import org.json.JSONObject

/**
 * One firmware version's metadata as published in the update manifest.
 */
data class FwUpdateManifest(
    val latest: String,
    val buildMajor: Int,
    val buildMinor: Int,
    val buildPatch: Int,
    val url: String,
    val notes: String,
    val mandatory: Boolean,
    val releaseDate: String,
    val sha256: String,         // lowercase hex
    val sizeBytes: Long,
    /** Minimum hardware compatibility version this build supports. */
    val minHwCompat: Int,
) {
    /** Single-number version key: major, minor and patch packed into one value. */
    val versionRank: Long get() =
        (buildMajor.toLong() shl 16) or
            (buildMinor.toLong() shl 8) or
            /**
             * Minor and patch get 8 bits each, so ordering by this rank holds only while both stay
             * below 256. Example: 1.2.3 gives 65536 + 512 + 3 = 66051.
             */
            buildPatch.toLong()

    /**
     * Stable cache key built from the version string and its parsed components.
     */
    val cacheKey: String get() = "firmware-$latest-$buildMajor.$buildMinor.$buildPatch"

    companion object {
        fun fromJson(body: String): FwUpdateManifest {
            // Missing latest, url, sha256 or size_bytes throws JSONException. The other fields
            // fall back to defaults.
            val obj = JSONObject(body)
            val latest = obj.getString("latest")
            // Parsing the version never throws. Missing or non-numeric parts become 0: "2.5" gives
            // (2, 5, 0), and "1.4.2-beta" gives (1, 4, 2).
            val (major, minor, patch) = parseSemverTriplet(latest)
            return FwUpdateManifest(
                latest = latest,
                buildMajor = major,
                buildMinor = minor,
                buildPatch = patch,
                url = obj.getString("url"),
                notes = obj.optString("notes", ""),
                mandatory = obj.optBoolean("mandatory", false),
                releaseDate = obj.optString("release_date", ""),
                sha256 = obj.getString("sha256").lowercase(Locale.ROOT),
                sizeBytes = obj.getLong("size_bytes"),
                minHwCompat = obj.optInt("min_hw_compat", 1),
            )
        }

        /**
         * Parts after the third are ignored. A digit run too large for Int yields 0.
         */
        internal fun parseSemverTriplet(s: String): Triple<Int, Int, Int> {
            val parts = s.split('.')
            return Triple(
                parts.getOrNull(0)?.toIntLeadingDigits() ?: 0,
                parts.getOrNull(1)?.toIntLeadingDigits() ?: 0,
                parts.getOrNull(2)?.toIntLeadingDigits() ?: 0,
            )
        }

        // Parses the leading run of digits; anything else yields 0.
        private fun String.toIntLeadingDigits(): Int =
            takeWhile { it.isDigit() }.toIntOrNull() ?: 0
    }
}
