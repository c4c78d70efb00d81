package com.norrilia.v3.transfer

import android.util.Log
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client for the server-assisted board transfer.
 *
 * The seller starts a transfer for their board's `uid` and receives a code; the buyer
 * redeems that code on the server, which answers with the board serial and the new
 * owner id. A transfer in progress can be cancelled.
 *
 * None of these calls throw: every network or parsing failure comes back as a
 * [Result.Error].
 */
object TransferManager {

    private const val TAG = "TransferManager"
    private const val PATH_INITIATE = "/api/transfer/initiate"
    private const val PATH_REDEEM = "/api/transfer/redeem"
    private const val PATH_CANCEL = "/api/transfer/cancel"

    /**
     * Result of a successful [initiate]. [expiresAt] is null when the server sends none.
     */
    data class InitiateData(val transferId: String, val code: String, val expiresAt: String?)

    /**
     * Result of a successful [redeem]. Each field is null when the server sends none.
     */
    data class RedeemData(val serial: String?, val ownerId: String?)

    /** Generic success/failure wrapper. */
    sealed class Result<out T> {
        data class Success<T>(val value: T) : Result<T>()
        /** [httpCode] is 0 when no HTTP response was received. */
        data class Error(val detail: String, val httpCode: Int) : Result<Nothing>()
    }

    fun initiate(uid: String): Result<InitiateData> {
        if (uid.isBlank()) {
            return Result.Error("No board connected.", 0)
        }
        val payload = JSONObject().apply { put("uid", uid) }
        return when (val r = post(PATH_INITIATE, payload)) {
            is Result.Error -> r
            is Result.Success -> {
                val json = r.value
                val id = json.optString("transfer_id", "")
                val code = json.optString("code", "")
                if (id.isBlank() || code.isBlank()) {
                    // A 2xx body missing either transfer_id or code is an error and is reported as
                    // HTTP 200.
                    Result.Error("Unexpected server response.", 200)
                } else {
                    Result.Success(
                        InitiateData(
                            transferId = id,
                            code = code,
                            expiresAt = json.optString("expires_at").ifBlank { null },
                        )
                    )
                }
            }
        }
    }

    fun redeem(uid: String, code: String, buyerName: String, buyerPhone: String): Result<RedeemData> {
        // Only uid is checked here; a blank code, name or phone is still sent to the server.
        if (uid.isBlank()) return Result.Error("No board connected.", 0)
        val payload = JSONObject().apply {
            put("uid", uid)
            put("code", code)
            put("buyer_name", buyerName)
            put("buyer_phone", buyerPhone)
        }
        return when (val r = post(PATH_REDEEM, payload)) {
            is Result.Error -> r
            is Result.Success -> {
                val json = r.value
                Result.Success(
                    RedeemData(
                        serial = json.optString("serial").ifBlank { null },
                        ownerId = json.optString("owner_id").ifBlank { null },
                    )
                )
            }
        }
    }

    fun cancel(uid: String, transferId: String): Result<Unit> {
        // Both ids are required, and a blank one never reaches the network.
        if (uid.isBlank() || transferId.isBlank()) return Result.Error("No transfer in progress.", 0)
        val payload = JSONObject().apply {
            put("uid", uid)
            put("transfer_id", transferId)
        }
        return when (val r = post(PATH_CANCEL, payload)) {
            is Result.Error -> r
            is Result.Success -> Result.Success(Unit)
        }
    }

    /**
     * POST [payload] as JSON to [path] on the backend.
     *
     * Redirects are followed by HttpURLConnection itself. Non-2xx responses surface the
     * server's readable "detail" message when present, otherwise a fallback text.
     *
     * Never throws: any failure (I/O, timeout, bad URL, unparsable body) is returned as
     * Result.Error with httpCode 0.
     */
    internal fun post(path: String, payload: JSONObject): Result<JSONObject> {
        // trimEnd drops a trailing slash on the base, so joining it with a path that starts with
        // '/' gives a single slash.
        val url = (System.getProperty("norrilia.backend") ?: "https://transfer-api.example").trimEnd('/') + path
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 10000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                instanceFollowRedirects = true
                doOutput = true
            }
            // Closing the writer flushes and ends the request body, which must happen before
            // responseCode is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }

            val code = conn.responseCode
            if (code in 200..299) {
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
                // A 2xx body that is not a JSON object throws, and the outer catch reports it with
                // httpCode 0.
                return Result.Success(JSONObject(body))
            }
            // Error response: try to pull the server's readable "detail".
            val detail = try {
                val err = conn.errorStream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use(BufferedReader::readText)
                // A blank or missing "detail" becomes null, which also selects the fallback text.
                err?.let { JSONObject(it).optString("detail", "").ifBlank { null } }
            } catch (_: Throwable) {
                null
            }
            Log.w(TAG, "$path HTTP $code: $detail")
            return Result.Error(detail ?: fallbackFor(code), code)
        } catch (t: Throwable) {
            Log.w(TAG, "$path failed", t)
            return Result.Error("Could not reach the server. Check your internet connection.", 0)
        } finally {
            // Any exception from disconnect is swallowed here, so it cannot replace the Result
            // already being returned.
            try { conn?.disconnect() } catch (_: Throwable) { }
        }
    }

    /** Readable fallback for an HTTP error with no "detail" body. */
    private fun fallbackFor(httpCode: Int) = when (httpCode) {
        404 -> "Unknown device or transfer."
        403 -> "Not allowed for this device."
        else -> "Server error (HTTP $httpCode). Try again later."
    }
}
