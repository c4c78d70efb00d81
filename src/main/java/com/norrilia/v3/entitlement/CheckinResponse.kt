package com.norrilia.v3.entitlement

import com.norrilia.v3.transfer.TransferManager
import org.json.JSONObject

/** Body of the device check-in: whether the server knows the board, its owner status and entitlements. */
data class CheckinResponse(
    val known: Boolean,
    val status: OwnerStatus,
    val entitlements: EntitlementBlock?,
) {
    companion object {
        private const val PATH_CHECKIN = "/api/device/checkin"

        fun fromJson(j: JSONObject): CheckinResponse = CheckinResponse(
            known = j.optBoolean("known", false),
            status = OwnerStatus.fromJson(j.optJSONObject("status") ?: JSONObject()),
            entitlements = j.optJSONObject("entitlements")?.let(EntitlementBlock.Companion::fromJson),
        )

        /** POSTs the board's uid to the check-in endpoint (the transfer origin); any failure gives null. */
        fun checkin(uid: String): CheckinResponse? =
            when (val r = TransferManager.post(PATH_CHECKIN, JSONObject().put("uid", uid))) {
                is TransferManager.Result.Success -> try { fromJson(r.value) } catch (_: Throwable) { null }
                is TransferManager.Result.Error -> null
            }
    }
}
