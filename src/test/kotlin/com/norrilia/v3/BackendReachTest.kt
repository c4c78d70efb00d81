package com.norrilia.v3

import com.norrilia.v3.entitlement.CheckinResponse
import com.norrilia.v3.entitlement.Entitlements
import com.norrilia.v3.fwupdate.FwUpdateChecker
import com.norrilia.v3.fwupdate.FwUpdateDownloader
import com.norrilia.v3.stubs.Backend
import com.norrilia.v3.stubs.KnockBoard
import com.norrilia.v3.transfer.TransferManager
import com.norrilia.v3.transfer.TransferManager.Result
import com.norrilia.v3.update.UpdateChecker
import com.norrilia.v3.update.UpdateDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's HTTP clients reach the backend through the norrilia.backend setting. */
@RunWith(RobolectricTestRunner::class)
class BackendReachTest {
    private val backend = Backend().start()
    private val app = RuntimeEnvironment.getApplication()
    private val uid = KnockBoard.DEFAULT_UID

    @After
    fun stop() {
        backend.stop()
        Entitlements.clearInMemory()
    }

    @Test
    fun appUpdateIsOfferedAndACorruptDownloadIsCaught() {
        backend.apkVersion = "1.2.0"
        val m = (UpdateChecker.check(uid) as UpdateChecker.Outcome.Manifest).manifest
        assertEquals("1.2.0", m.latest)
        backend.corruptNextDownload = true
        assertTrue(UpdateDownloader(app, m).run { _, _ -> } is UpdateDownloader.Outcome.ChecksumMismatch)
        val ok = UpdateDownloader(app, m).run { _, _ -> }
        assertEquals(m.sizeBytes, (ok as UpdateDownloader.Outcome.Verified).file.length())
    }

    @Test
    fun firmwareDownloadResumesAfterCancel() {
        val m = (FwUpdateChecker.check(KnockBoard.HW_COMPAT, uid) as FwUpdateChecker.Outcome.Manifest).manifest
        assertEquals(backend.firmwareVersion, m.latest)
        assertTrue(m.versionRank > 0x010003)
        val first = FwUpdateDownloader(app, m)
        assertEquals(FwUpdateDownloader.Outcome.Canceled, first.run { done, _ -> if (done > 0) first.cancel() })
        assertTrue(first.targetFile.length() in 1 until m.sizeBytes)
        assertTrue(FwUpdateDownloader(app, m).run { _, _ -> } is FwUpdateDownloader.Outcome.Verified)
        assertTrue(backend.log.toString(), backend.log.last().endsWith(" 206"))
    }

    @Test
    fun transferInitiateCancelRedeem() {
        val first = (TransferManager.initiate(uid) as Result.Success).value
        assertTrue(TransferManager.cancel(uid, first.transferId) is Result.Success)
        val stale = TransferManager.redeem(uid, first.code, "Buyer", "0912") as Result.Error
        assertEquals(404, stale.httpCode)
        assertEquals("Transfer code not found or expired.", stale.detail)
        val second = (TransferManager.initiate(uid) as Result.Success).value
        val redeemed = (TransferManager.redeem(uid, second.code, "Buyer", "0912") as Result.Success).value
        assertTrue(redeemed.serial != null && redeemed.ownerId != null)
    }

    @Test
    fun checkinAnswersUnpaidAndTheGatesClose() {
        val r = CheckinResponse.checkin(uid)!!
        assertTrue(r.known)
        assertFalse(r.entitlements!!.fullyPaid)
        assertEquals(28_000_000L, r.status.payment!!.balanceToman)
        Entitlements.applyCheckin(app, uid, r)
        assertEquals("warning", Entitlements.banner().level)
        assertFalse(Entitlements.isAllowed(Entitlements.OTA_FIRMWARE))
        assertFalse(Entitlements.isAllowed(Entitlements.TRANSFER))
        assertTrue(Entitlements.isAllowed(Entitlements.RECORDING))
        assertFalse(CheckinResponse.checkin("000000000000000000000000")!!.known)
    }
}
