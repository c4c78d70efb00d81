package com.norrilia.v3.entitlement

import org.json.JSONObject

/**
 * Entitlement block from the check-in response.
 *
 * Parses the nested `entitlements` object of the check-in response:
 * per-feature flags, the paid state, the offline-grace window and the
 * banner to show.
 */
data class EntitlementBlock(
    val features: Map<String, Boolean>,
    val fullyPaid: Boolean,
    val offlineGraceDays: Int?,   // null = no offline-grace gating
    val paymentStatus: String,
    val bannerLevel: String,
    val bannerText: String,
) {
    companion object {
        /** Build from the check-in response's `entitlements` object. */
        fun fromJson(j: JSONObject): EntitlementBlock {
            val featuresJson = j.optJSONObject("features")
            val features = mutableMapOf<String, Boolean>()
            if (featuresJson != null) {
                for (key in featuresJson.keys()) {
                    // Values that are not booleans are treated as allowed.
                    features[key] = featuresJson.optBoolean(key, true)
                }
            }
            val banner = j.optJSONObject("banner")
            return EntitlementBlock(
                features = features,
                fullyPaid = j.optBoolean("fully_paid", true),
                offlineGraceDays = if (j.isNull("offline_grace_days"))
                    null else j.optInt("offline_grace_days", -1).takeIf { it >= 0 },
                paymentStatus = j.optString("payment_status", "ok"),
                bannerLevel = banner?.optString("level", "none") ?: "none",
                bannerText = banner?.optString("text", "") ?: "",
            )
        }
    }
}
