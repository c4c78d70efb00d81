/*
 * Carries a payment summary with its installment and received-payment lists and converts it to and
 * from JSON. Each list item is built and written by its own type's fromJson and toJson, and the
 * Toman amounts are read through optLongOrNull.
 */
package com.norrilia.v3.entitlement

import org.json.JSONArray
import org.json.JSONObject

data class PaymentStatus(
    val status: String,
    val finalPriceToman: Long?,
    val paidToman: Long?,
    val balanceToman: Long?,
    val installments: List<Installment>,
    val received: List<ReceivedPayment>
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("status", status)
        finalPriceToman?.let { put("final_price_toman", it) }
        paidToman?.let { put("paid_toman", it) }
        balanceToman?.let { put("balance_toman", it) }
        // Both arrays are written even when empty, so a round trip keeps the keys and gives back
        // empty lists.
        put("installments", JSONArray().apply {
            installments.forEach { put(it.toJson()) }
        })
        put("received", JSONArray().apply {
            received.forEach { put(it.toJson()) }
        })
    }

    companion object {
        fun fromJson(j: JSONObject): PaymentStatus {
            val installmentsJson = j.optJSONArray("installments")
            val installments = mutableListOf<Installment>()
            if (installmentsJson != null) {
                for (i in 0 until installmentsJson.length()) {
                    // Entries that are not objects are skipped, so [{...}, 5, {...}] gives two
                    // installments; a missing array gives an empty list.
                    val item = installmentsJson.optJSONObject(i) ?: continue
                    installments += Installment.fromJson(item)
                }
            }
            val receivedJson = j.optJSONArray("received")
            val received = mutableListOf<ReceivedPayment>()
            if (receivedJson != null) {
                for (i in 0 until receivedJson.length()) {
                    val item = receivedJson.optJSONObject(i) ?: continue
                    received += ReceivedPayment.fromJson(item)
                }
            }
            // A missing status becomes an empty string because the field is non-null, and unlike
            // the other string fields it is not checked for blanks.
            return PaymentStatus(
                status = j.optString("status", ""),
                finalPriceToman = optLongOrNull(j, "final_price_toman"),
                paidToman = optLongOrNull(j, "paid_toman"),
                balanceToman = optLongOrNull(j, "balance_toman"),
                installments = installments,
                received = received
            )
        }
    }
}
