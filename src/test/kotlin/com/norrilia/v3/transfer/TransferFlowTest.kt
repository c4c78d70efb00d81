package com.norrilia.v3.transfer

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.norrilia.v3.LiveApp
import com.norrilia.v3.R
import com.norrilia.v3.entitlement.CheckinResponse
import com.norrilia.v3.entitlement.Entitlements
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferFlowTest {
    /**
     * A fresh LiveApp is built for each test, and tearDown closes it after each one.
     */
    private val live = LiveApp()

    @After fun tearDown() = live.close()

    private fun str(id: Int) = live.activity.getString(id)

    /** Connects, then (test code only) applies a paid check-in that allows transfer. */
    private fun connectPaid() {
        live.connect()
        val paid = JSONObject().put("known", true).put("status", JSONObject().put("owner_name", "First Owner"))
            .put("entitlements", JSONObject().put("fully_paid", true).put("features", JSONObject().put("transfer", true)))
        Entitlements.applyCheckin(live.app, live.board.uid, CheckinResponse.fromJson(paid))
    }

    private fun press(which: Int) {
        (live.openDialog() as AlertDialog).getButton(which).performClick()
        live.settle(50)
    }

    /** Sell, confirm, and wait for the code dialog; returns the code shown. */
    private fun sell(): String {
        live.tap(R.id.btnSellDevice)
        press(DialogInterface.BUTTON_POSITIVE)
        // The code dialog appears only after the backend answers the initiate request, so this
        // polls rather than reading the view at once.
        assertTrue(live.until { live.openDialog()?.findViewById<android.view.View>(R.id.transferCodeText) != null })
        return live.text(R.id.transferCodeText)
    }

    private fun claim(code: String, name: String, phone: String) {
        live.tap(R.id.btnClaimDevice)
        listOf(R.id.transferClaimCode to code, R.id.transferClaimName to name, R.id.transferClaimPhone to phone)
            .forEach { (id, v) -> (live.view(id) as EditText).setText(v) }
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun sellShowsTheBackendCodeAndTheBuyerClaimsIt() {
        connectPaid()
        val code = sell()
        assertTrue(code.matches(Regex("\\d{6}")))
        // The expiry comes from the backend's expires_at value, so the fallback "unknown" text
        // means it was not parsed.
        assertNotEquals(str(R.string.transfer_code_expiry_unknown), live.text(R.id.transferCodeExpiryText))
        assertTrue(live.text(R.id.transferCodeExpiryText).isNotEmpty())
        press(DialogInterface.BUTTON_POSITIVE)

        claim(code, "Second Owner", "0912 000 0000")
        assertTrue(live.until { live.latestToast() == str(R.string.transfer_claim_success) })
        assertNull(live.openDialog())
        // Redeem succeeds because the claim runs on the same connected board, and the backend
        // answers 403 when the code belongs to another uid.
        assertTrue("POST /api/transfer/redeem 200" in live.backend.log)
    }

    @Test
    fun cancelledCodeIsRefusedWithTheBackendDetailAndEmptyFieldsNeverLeave() {
        connectPaid()
        val code = sell()
        live.tap(R.id.btnCancelTransfer)
        assertTrue(live.until { live.latestToast() == str(R.string.transfer_cancelled) })
        assertNull(live.openDialog())

        claim(code, "", "0912 000 0000")
        // The empty name is caught before any request is sent.
        assertEquals(str(R.string.transfer_claim_field_required), live.latestToast())
        (live.view(R.id.transferClaimName) as EditText).setText("Second Owner")
        press(DialogInterface.BUTTON_POSITIVE)
        // The backend's 404 detail text is shown to the user verbatim, and the claim dialog stays
        // open so the buyer can retry.
        assertTrue(live.until { live.latestToast() == "Transfer code not found or expired." })
        assertNotNull(live.openDialog())
        // Exactly one redeem request shows that the empty-name attempt never reached the backend.
        assertEquals(1, live.backend.log.count { it.startsWith("POST /api/transfer/redeem") })
    }

    @Test
    fun sellAndClaimNeedABoardThenStopAtTheUnpaidVerdict() {
        live.tap(R.id.btnSellDevice)
        assertEquals(str(R.string.transfer_need_board), live.latestToast())
        live.connect()
        // Check-in runs asynchronously after connect, so this waits until the unpaid verdict has
        // switched transfer off.
        assertTrue(live.until { !Entitlements.isAllowed(Entitlements.TRANSFER) })
        for (id in listOf(R.id.btnSellDevice, R.id.btnClaimDevice)) {
            live.tap(id)
            assertEquals(str(R.string.entitlement_blocked_toast), live.latestToast())
            assertNull(live.openDialog())
        }
        // Both the missing-board refusal and the blocked refusal happen before any transfer
        // request is made.
        assertFalse(live.backend.log.any { "/api/transfer/" in it })
    }
}
