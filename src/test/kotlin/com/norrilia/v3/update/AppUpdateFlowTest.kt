/*
 * Robolectric tests for the in-app update flow. Each test runs against a fresh LiveApp whose
 * backend offers 1.0.15 build 33 to an installed 1.0.14. The tests tap dialog buttons and wait
 * through live.until for the next dialog title. They check results through the started intents,
 * toasts, the file written under the external files dir and the backend's request log. The init
 * block clears process-wide state first, so each test starts like a new launch.
 */
package com.norrilia.v3.update

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import com.norrilia.v3.LiveApp
import com.norrilia.v3.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The app update offered at start (Backend serves build 33 of 1.0.15), downloaded, verified and installed. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateFlowTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this reset
     * happens before live below starts the app; getDeclaredField throws if a field is missing,
     * which fails the test at once.
     */
    init {
        // UpdateManager and FileProvider's roots live for the process, and Robolectric runs every test in one
        // (each with its own files dir): each test is a fresh launch.
        for ((name, fresh) in listOf("startupCheckFired" to false, "verifiedApk" to null))
            UpdateManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, fresh)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private val live = LiveApp(keepUpdateOffer = true)
    private val packages get() = shadowOf(live.app.packageManager)

    @After fun tearDown() = live.close()

    /**
     * Title of the open dialog, or null when none is open; a dialog that is not an AlertDialog
     * fails the cast.
     */
    private fun title() = live.openDialog()?.let { shadowOf(it as AlertDialog).title.toString() }
    /**
     * Passes once live.until sees an open dialog titled with the given string resource.
     */
    private fun awaitDialog(titleRes: Int) = assertTrue("${title()}", live.until { title() == live.app.getString(titleRes) })
    private fun str(res: Int) = live.app.getString(res)
    /**
     * Backend logs each request as "METHOD path status", so this counts every APK file request
     * whatever its status, ranged ones included.
     */
    private fun apkDownloads() = live.backend.log.count { it.startsWith("GET /files/android-") }
    /**
     * Lazy pre-order walk: a view, then each child's subtree in child order.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    private fun assertInstallerGotTheApk() {
        // Robolectric hands out started intents one at a time, so this takes the next one not yet
        // checked.
        val install = shadowOf(live.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The URI names FileProvider's updates_external path and the build's file name, the same
        // file checked on disk below.
        assertEquals("content://com.norrilia.v3.fileprovider/updates_external/android-1.0.15-build-33.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // 300 × 1024 = 307200 bytes, the size of the APK blob the backend builds.
        assertEquals(300 * 1024L, File(live.app.getExternalFilesDir(null), "updates/android-1.0.15-build-33.apk").length())
    }

    @Test
    fun startOfferDownloadsWithProgressVerifiesAndHandsTheApkToTheInstaller() {
        awaitDialog(R.string.update_dialog_title)
        // The 307200-byte APK shows as 307 kB.
        assertEquals("Version 1.0.15 (you have 1.0.14)\nReleased 2025-01-15\nSize 307 kB\n\nStand-in release 1.0.15.",
            shadowOf(live.openDialog() as AlertDialog).message.toString())
        assertEquals("1.0.14", live.text(R.id.updateCurrentVersionText))
        packages.setCanRequestPackageInstalls(true)

        live.tap(android.R.id.button1)  // Update
        awaitDialog(R.string.update_ready_title)
        // single() fails unless exactly one ProgressBar exists across all the shown dialogs'
        // views.
        val bar = ShadowDialog.getShownDialogs().flatMap { views(it.window!!.decorView).toList() }.filterIsInstance<ProgressBar>().single()
        assertEquals(1000, bar.progress)
        live.tap(android.R.id.button1)  // Install
        assertInstallerGotTheApk()
    }

    @Test
    fun unknownSourcesSendsToTheSettingAndTheReturnResumesTheInstall() {
        awaitDialog(R.string.update_dialog_title)
        packages.setCanRequestPackageInstalls(false)  // a static Robolectric does not reset between tests
        live.tap(android.R.id.button1)
        awaitDialog(R.string.update_unknown_sources_title)
        live.tap(android.R.id.button1)  // Allow
        val setting = shadowOf(live.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:com.norrilia.v3", setting.data.toString())

        // Back without allowing: nothing starts. The button then offers the verified APK again.
        live.controller.pause().stop().restart().start().resume()
        assertEquals(str(R.string.update_unknown_sources_denied), live.latestToast())
        // Null: the return with the permission still off started no installer.
        assertNull(shadowOf(live.app).nextStartedActivity)
        // The check button leads straight back to the permission prompt without a second download,
        // as the final count of 1 shows.
        live.tap(R.id.btnCheckForUpdates)
        awaitDialog(R.string.update_unknown_sources_title)
        live.tap(android.R.id.button1)
        assertEquals(setting.action, shadowOf(live.app).nextStartedActivity.action)

        packages.setCanRequestPackageInstalls(true)
        // With installs now allowed, the same return hands the verified APK to the installer.
        live.controller.pause().stop().restart().start().resume()
        assertInstallerGotTheApk()
        // One APK download across the whole test: neither the denied return nor the second tap
        // fetched it again.
        assertEquals(1, apkDownloads())
    }

    @Test
    fun manualCheckStopsAtTheUnpaidGateAndBehindItSaysUpToDate() {
        awaitDialog(R.string.update_dialog_title)
        live.tap(android.R.id.button2)  // Later
        live.connect()
        // The check-in answers unpaid with a warning banner; seeing its text means the unpaid
        // entitlements are in place.
        assertTrue(live.until { live.text(R.id.paymentBannerText).isNotEmpty() })
        val checks = { live.backend.log.count { it.startsWith("GET /api/version/android") } }
        live.tap(R.id.btnCheckForUpdates)
        assertEquals(str(R.string.entitlement_blocked_toast), live.latestToast())
        // Only the start-up version request: the gated tap never reached the feed.
        assertEquals(1, checks())

        // A check-in answer that grants OTA_APP and fully_paid, applied directly for the board's
        // uid.
        val paid = JSONObject().put("known", true).put("status", JSONObject())
            .put("entitlements", JSONObject().put("features", JSONObject().put(Entitlements.OTA_APP, true)).put("fully_paid", true))
        Entitlements.applyCheckin(live.app, live.board.uid, CheckinResponse.fromJson(paid))
        // The feed now offers the installed 1.0.14 (build 32), so the check finds nothing newer.
        live.backend.apkVersion = "1.0.14"
        live.backend.apkBuild = 32
        live.tap(R.id.btnCheckForUpdates)
        assertTrue(live.until { live.latestToast() == str(R.string.update_up_to_date) })
        assertEquals(2, checks())
        assertNull(live.openDialog())
    }

    @Test
    fun aDamagedDownloadIsRetriedOnceThenFailsWithRetry() {
        awaitDialog(R.string.update_dialog_title)
        packages.setCanRequestPackageInstalls(true)
        // Both the first download and the automatic retry get a byte flipped, so verification
        // fails twice.
        live.backend.corruptDownloads = 2
        live.tap(android.R.id.button1)
        awaitDialog(R.string.update_failed_title)
        assertEquals(str(R.string.update_failure_checksum), shadowOf(live.openDialog() as AlertDialog).message.toString())
        assertTrue(ShadowToast.showedToast(str(R.string.update_checksum_retry)))
        // The original download plus one automatic retry.
        assertEquals(2, apkDownloads())

        // The corruption counter is used up, so the third download verifies.
        live.tap(android.R.id.button1)  // Retry
        awaitDialog(R.string.update_ready_title)
        assertEquals(3, apkDownloads())
    }
}
