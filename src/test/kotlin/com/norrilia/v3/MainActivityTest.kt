package com.norrilia.v3

import android.content.Intent
import android.hardware.usb.UsbManager
import com.norrilia.v3.entitlement.Entitlements
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val live = LiveApp()

    @After fun tearDown() = live.close()

    @Test
    fun connectChecksLicenceAndCheckInBehindTheGates() {
        live.connect()
        assertEquals(UsbBus.LicenseGateState.Unlicensed, UsbBus.licenseGate)
        assertTrue(live.text(R.id.licenseRowStatusText).startsWith("Unlicensed"))
        assertEquals(live.board.uid, live.text(R.id.boardIdText))
        assertEquals("1.0.3", live.text(R.id.fwUpdateCurrentVersionText))
        assertTrue(live.until { live.text(R.id.paymentBannerText).isNotEmpty() })
        assertEquals("Owner: First Owner", live.text(R.id.ownershipOwnerText))
        assertFalse(Entitlements.isAllowed(Entitlements.TRANSFER))
    }

    @Test
    fun streamFeedsTheLiveViewsUntilStoppedAndUnplugAsksForAReplug() {
        live.connect()
        live.tap(R.id.btnStream)
        assertTrue(live.until(8000) { (live.text(R.id.liveKnocksText).toLongOrNull() ?: 0) > 0 })
        assertTrue(TrendBuffer.snapshot().isNotEmpty())
        assertTrue(live.text(R.id.roPeak).endsWith("dB"))
        live.tap(R.id.btnStream)
        assertFalse(UsbBus.streamingActive)
        assertTrue(live.until { "stop-stream" in live.board.received })

        live.board.unplug()
        assertTrue(live.until { UsbBus.port == null })
        assertEquals(live.activity.getString(R.string.connection_lost_replug), live.latestToast())
        assertNull(UsbBus.readThread)
        // The licence verdict stays until the next connect checks again.
        assertEquals(UsbBus.LicenseGateState.Unlicensed, UsbBus.licenseGate)
    }

    @Test
    fun withoutUsbPermissionConnectAsksAndADenialIsSaid() {
        val mgr = live.app.getSystemService(UsbManager::class.java)
        val device = mgr.deviceList.values.single()
        shadowOf(mgr).revokePermission(device, live.app.packageName)
        live.tap(R.id.btnConnect)
        assertEquals(live.activity.getString(R.string.connect_status_permission_required), live.latestToast())
        assertNull(UsbBus.port)

        val answer = Intent(MainActivity.ACTION_USB_PERMISSION).setPackage(live.app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device)
        live.app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        live.settle(100)
        assertEquals(live.activity.getString(R.string.connect_toast_permission_denied), live.latestToast())

        shadowOf(mgr).addOrUpdateUsbDevice(device, true)
        live.app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(live.until(8000) { live.text(R.id.boardIdText) == live.board.uid })
    }
}
