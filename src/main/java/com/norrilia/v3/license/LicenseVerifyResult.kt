package com.norrilia.v3.license

/**
 * Outcome of a license check. [Unavailable] (the check could not be completed) is kept distinct
 * from [Unlicensed] (the check completed with a negative answer).
 */
sealed class LicenseVerifyResult {
    data class Verified(val uidHex: String) : LicenseVerifyResult()
    /**
     * Unlike Verified, the uid here is optional, so a negative answer may come without one.
     */
    data class Unlicensed(val reason: String, val uidHex: String?) : LicenseVerifyResult()
    data class Unavailable(val reason: String) : LicenseVerifyResult()
}
