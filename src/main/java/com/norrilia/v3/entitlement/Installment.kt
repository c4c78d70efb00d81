package com.norrilia.v3.entitlement

import org.json.JSONObject

/**
 * One installment row. `status` is a server-side wire string and is
 * read-only in the app. Amount is an integer Toman.
 */
data class Installment(
    val dueDate: String?,        // null if unset or blank
    val amountToman: Long?,
    val status: String,
    val expectedMethod: String?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        dueDate?.let { put("due_date", it) }
        amountToman?.let { put("amount_toman", it) }
        put("status", status)
        expectedMethod?.let { put("expected_method", it) }
    }

    companion object {
        fun fromJson(j: JSONObject): Installment = Installment(
            dueDate = if (j.isNull("due_date")) null else
                j.optString("due_date").takeIf { it.isNotBlank() },
            amountToman = optLongOrNull(j, "amount_toman"),
            status = j.optString("status", ""),
            expectedMethod = if (j.isNull("expected_method")) null else
                j.optString("expected_method").takeIf { it.isNotBlank() },
        )
    }
}
