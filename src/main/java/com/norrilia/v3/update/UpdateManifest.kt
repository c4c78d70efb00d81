package com.norrilia.v3.update

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Update feed manifest, parsed from the JSON body the update endpoint
 * returns. [Companion.fromJson] throws on any missing or mistyped
 * required field, so a partial/malformed manifest is never accepted.
 */
data class UpdateManifest(
    val latest: String,
    val build: Int,
    val url: String,
    val notes: String,
    val mandatory: Boolean,
    val releaseDate: String,
    val sha256: String,
    val sizeBytes: Long,
) {
    companion object {
        /** @throws org.json.JSONException if a required field is missing/typed wrong. */
        @Throws(JSONException::class)
        fun fromJson(body: String): UpdateManifest {
            // Also throws when the body is not a JSON object.
            val o = JSONObject(body)
            // latest, build, url, sha256 and size_bytes are required. notes, mandatory and
            // release_date fall back to "", false and "".
            return UpdateManifest(
                latest = o.getString("latest"),
                build = o.getInt("build"),
                url = o.getString("url"),
                notes = o.optString("notes", ""),
                mandatory = o.optBoolean("mandatory", false),
                releaseDate = o.optString("release_date", ""),
                sha256 = o.getString("sha256").lowercase(Locale.ROOT),
                sizeBytes = o.getLong("size_bytes"),
            )
        }
    }
}
