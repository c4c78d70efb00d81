package com.norrilia.v3

import android.view.View
import com.norrilia.v3.entitlement.CheckinResponse
import com.norrilia.v3.entitlement.Entitlements
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportPanelFlowTest {
    private val live = LiveApp()

    @After fun tearDown() = live.close()

    private fun str(id: Int, vararg args: Any) = live.activity.getString(id, *args)

    private fun panelShown() = live.view(R.id.supportPanelCard).visibility == View.VISIBLE

    private fun tapWordmark(times: Int) = repeat(times) { live.tap(R.id.wordmarkText) }

    @Test
    fun sevenQuickTapsUnlockThePanelUntilHidden() {
        tapWordmark(3)
        assertNull(live.latestToast())
        for (left in 3 downTo 1) {
            tapWordmark(1)
            assertEquals(str(R.string.support_panel_tap_countdown, left), live.latestToast())
        }
        tapWordmark(1)
        assertEquals(str(R.string.support_panel_unlocked_toast), live.latestToast())
        assertTrue(panelShown())

        live.recreate()
        assertTrue(panelShown())
        live.tap(R.id.btnHideSupportTools)
        assertEquals(str(R.string.support_panel_hide_toast), live.latestToast())
        assertTrue(!panelShown() && !SupportPanel.isUnlocked(live.app))
    }

    @Test
    fun slowTapRestartsTheCountAndThePanelDrivesTheNextConnectUntilSupportIsOff() {
        tapWordmark(6)
        live.settle(SupportPanel.UNLOCK_TAP_WINDOW_MS + 100)
        tapWordmark(1)
        assertTrue(!panelShown())
        tapWordmark(6)
        assertTrue(panelShown())
        tapWordmark(7)
        assertEquals(str(R.string.support_panel_already_unlocked), live.latestToast())

        live.tap(R.id.licenseDebugFailSwitch)
        live.connect()
        assertTrue(live.text(R.id.licenseRowStatusText).contains("debug corrupt-blob on"))
        assertTrue(panelShown())
        val supportOff = JSONObject().put("known", true)
            .put("entitlements", JSONObject().put("features", JSONObject().put(Entitlements.SUPPORT, false)))
        Entitlements.applyCheckin(live.app, live.board.uid, CheckinResponse.fromJson(supportOff))
        assertTrue(live.until { !panelShown() })
        assertTrue(SupportPanel.isUnlocked(live.app))
    }
}
