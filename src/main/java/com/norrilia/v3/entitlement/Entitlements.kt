package com.norrilia.v3.entitlement

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.Locale

/**
 * Process-wide entitlement state.
 *
 * The verdict (also the offline-grace proof) is persisted to this app's
 * own SharedPreferences so it survives process death.
 */
object Entitlements {

    private const val TAG = "Entitlements"
    private const val PREFS = "kd_entitlements"
    private const val KEY_BLOB = "verdict_v1"

    // Feature keys.
    const val RECORDING = "recording"
    const val EXPORT = "export"
    const val SUPPORT = "support"
    const val REMOTE = "remote"
    const val KS2 = "ks2"
    const val TRANSFER = "transfer"
    const val OTA_FIRMWARE = "ota_firmware"
    const val OTA_APP = "ota_app"

    private const val DAY_MS = 24L * 60 * 60 * 1000

    @Volatile private var features: Map<String, Boolean> = emptyMap()
    @Volatile private var fullyPaid = true
    @Volatile private var offlineGraceDays: Int? = null
    @Volatile private var lastSuccessMs = 0L
    @Volatile private var bannerLevel = "none"
    @Volatile private var bannerText = ""
    @Volatile private var currentUid: String? = null
    @Volatile private var haveVerdict = false

    // ---- owner-status cache ----
    private const val KEY_STATUS = "status_v1"

    /** Listener notified when the verdict changed (banner re-read). */
    @Volatile private var listener: ((Banner) -> Unit)? = null

    data class Banner(val level: String, val text: String) {
        /** Shown unless the level is none or the text is blank. */
        fun visible(): Boolean = level != "none" && text.isNotBlank()
    }

    /**
     * Called whenever the board changes. The verdict is per board: a
     * different UID never inherits another board's blob.
     */
    @Synchronized
    fun onBoardUid(context: Context, uid: String?) {
        currentUid = uid?.lowercase(java.util.Locale.ROOT)
        load(context)
        notifyListener()
    }

    /**
     * Apply a check-in response. A known response with an entitlement
     * block replaces the active verdict; an unknown response clears it.
     */
    @Synchronized
    fun applyCheckin(context: Context, uid: String?, resp: CheckinResponse?) {
        val normalizedUid = uid?.lowercase(java.util.Locale.ROOT)
        if (normalizedUid != null) currentUid = normalizedUid
        if (resp?.known == true && normalizedUid != null) {
            persistStatus(context, normalizedUid, resp.status)
        }
        val ent = resp?.entitlements
        if (resp?.known == true && ent != null) {
            features = ent.features
            offlineGraceDays = ent.offlineGraceDays
            fullyPaid = ent.fullyPaid
            bannerLevel = ent.bannerLevel
            bannerText = ent.bannerText
            lastSuccessMs = System.currentTimeMillis()
            haveVerdict = true
            persist(context)
            notifyListener()
            Log.i(TAG, "checkin applied: fullyPaid=$fullyPaid grace=$offlineGraceDays status=${ent.paymentStatus} " +
                "features=${features.size}")
        } else if (resp?.known == false) {
            // Unknown only clears the verdict; the cached owner status is
            // left untouched. A KNOWN response without an entitlement
            // block keeps the previous active verdict.
            clearInMemory()
            persist(context)
        }
    }

    /** Clear in-memory state, keep cache. */
    @Synchronized
    fun clearInMemory() {
        features = emptyMap()
        offlineGraceDays = null
        lastSuccessMs = 0L
        fullyPaid = true
        bannerLevel = "none"
        bannerText = ""
        haveVerdict = false
    }

    /**
     * Whether a feature may be presented as available. No verdict ever
     * seen or a missing flag allows the feature; an expired offline-grace
     * window blocks every feature.
     */
    fun isAllowed(feature: String): Boolean {
        if (!haveVerdict) return true
        if (isStale()) return false
        return features[feature] ?: true
    }

    private fun isStale(): Boolean {
        val grace = offlineGraceDays ?: return false
        if (grace <= 0 || lastSuccessMs <= 0L) return false
        return System.currentTimeMillis() - lastSuccessMs > grace.toLong() * DAY_MS
    }

    fun banner(): Banner = Banner(bannerLevel, bannerText)

    fun hasVerdict(): Boolean = haveVerdict

    fun isStaleNow(): Boolean = haveVerdict && isStale()

    fun currentBoardUid(): String? = currentUid

    fun setBannerListener(l: ((Banner) -> Unit)?) {
        listener = l
    }

    private fun notifyListener() {
        val l = listener ?: return
        l(Banner(bannerLevel, bannerText))
    }

    // ---- owner-status cache ----

    /**
     * The cached owner status for a board, or null when none is stored
     * for that board.
     */
    fun cachedStatus(context: Context, uid: String?): OwnerStatus? {
        if (uid == null) return null
        val normalizedUid = uid.lowercase(java.util.Locale.ROOT)
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STATUS, null) ?: return null
        return try {
            val o = JSONObject(raw)
            if (o.optString("uid").lowercase(java.util.Locale.ROOT) != normalizedUid) return null
            o.optJSONObject("status")?.let { OwnerStatus.fromJson(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "failed to load cached status", t)
            null
        }
    }

    @Synchronized
    private fun persistStatus(context: Context, uid: String, status: OwnerStatus) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val o = JSONObject().apply {
            put("uid", uid)
            put("status", status.toJson())
        }
        prefs.edit().putString(KEY_STATUS, o.toString()).apply()
    }

    @Synchronized
    private fun persist(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val uid = currentUid
        if (uid == null || !haveVerdict) {
            prefs.edit().remove(KEY_BLOB).apply()
            return
        }
        val o = JSONObject().apply {
            put("uid", uid)
            put("last_success_ms", lastSuccessMs)
            put("fully_paid", fullyPaid)
            offlineGraceDays?.let { put("offline_grace_days", it) }
            put("banner_level", bannerLevel)
            put("banner_text", bannerText)
            val feat = JSONObject()
            for ((k, v) in features) feat.put(k, v)
            put("features", feat)
        }
        prefs.edit().putString(KEY_BLOB, o.toString()).apply()
    }

    @Synchronized
    private fun load(context: Context) {
        clearInMemory()
        val uid = currentUid ?: return
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BLOB, null) ?: return
        try {
            val o = JSONObject(raw)
            if (o.optString("uid").lowercase(java.util.Locale.ROOT) != uid) return // board changed
            lastSuccessMs = o.optLong("last_success_ms", 0L)
            fullyPaid = o.optBoolean("fully_paid", true)
            offlineGraceDays = if (o.isNull("offline_grace_days")) {
                null
            } else {
                o.optInt("offline_grace_days", -1).takeIf { it >= 0 }
            }
            bannerLevel = o.optString("banner_level", "none")
            bannerText = o.optString("banner_text", "")
            val feat = o.optJSONObject("features")
            val map = mutableMapOf<String, Boolean>()
            if (feat != null) for (k in feat.keys()) map[k] = feat.optBoolean(k, true)
            features = map
            haveVerdict = lastSuccessMs > 0
        } catch (t: Throwable) {
            Log.w(TAG, "failed to load cached verdict", t)
            clearInMemory()
        }
    }
}
