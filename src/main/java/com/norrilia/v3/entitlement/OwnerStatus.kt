/*
 * Holds an owner's warranty and payment state and converts it to and from a JSON object. toJson
 * writes in_warranty plus only the optional fields that are non-null. fromJson turns JSON null,
 * blank strings and negative month counts back into null, and hands the nested payment object to
 * PaymentStatus.
 */
package com.norrilia.v3.entitlement

import org.json.JSONObject

data class OwnerStatus(
    val ownerName: String?,
    val inWarranty: Boolean,
    val warrantyStart: String?,
    val warrantyMonths: Int?,
    val payment: PaymentStatus?
) {
    /**
     * Ignores inWarranty and warrantyMonths, so an object with only those set reports false.
     */
    fun hasAnyData(): Boolean = ownerName != null || warrantyStart != null || payment != null

    fun toJson(): JSONObject {
        val j = JSONObject()
        ownerName?.let { j.put("owner_name", it) }
        j.put("in_warranty", inWarranty)
        warrantyStart?.let { j.put("warranty_start", it) }
        warrantyMonths?.let { j.put("warranty_months", it) }
        payment?.let { j.put("payment", it.toJson()) }
        return j
    }

    companion object {
        // optString(name) does not return null for an explicit JSON null, so
        // isNull is checked first; blank strings are treated as absent.
        fun fromJson(j: JSONObject): OwnerStatus {
            // Null when payment is missing or is not an object, so such input yields a null
            // payment rather than an error.
            val paymentJson = j.optJSONObject("payment")
            return OwnerStatus(
                ownerName = if (j.isNull("owner_name")) null
                    else j.optString("owner_name").ifBlank { null },
                inWarranty = j.optBoolean("in_warranty", false),
                warrantyStart = if (j.isNull("warranty_start")) null
                    else j.optString("warranty_start").ifBlank { null },
                warrantyMonths = if (j.isNull("warranty_months")) null
                    else j.optInt("warranty_months", -1).takeIf { it >= 0 },
                payment = paymentJson?.let(PaymentStatus.Companion::fromJson)
            )
        }
    }
}
