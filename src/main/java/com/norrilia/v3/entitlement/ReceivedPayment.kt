package com.norrilia.v3.entitlement

import org.json.JSONObject

/**
 * Every field may be null, so a record can carry no data at all.
 */
data class ReceivedPayment(
    val paidAt: String?,
    val amountToman: Long?,
    val method: String?,
    val reference: String?
) {
    /**
     * Null fields are left out, so an all-null record serializes as an empty object, which
     * fromJson reads back as all nulls.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        paidAt?.let { put("paid_at", it) }
        amountToman?.let { put("amount_toman", it) }
        method?.let { put("method", it) }
        reference?.let { put("reference", it) }
    }

    companion object {
        // optString(name) does not return null for an explicit JSON null, so
        // isNull is checked first; blank strings are treated as absent.
        fun fromJson(j: JSONObject): ReceivedPayment = ReceivedPayment(
            paidAt = if (j.isNull("paid_at")) null else j.optString("paid_at").ifBlank { null },
            amountToman = optLongOrNull(j, "amount_toman"),
            method = if (j.isNull("method")) null else j.optString("method").ifBlank { null },
            reference = if (j.isNull("reference")) null else j.optString("reference").takeIf { it.isNotBlank() }
        )
    }
}
