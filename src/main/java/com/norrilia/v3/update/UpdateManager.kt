package com.norrilia.v3.update

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.norrilia.v3.BuildConfig
import com.norrilia.v3.R
import com.norrilia.v3.UsbBus
import com.norrilia.v3.entitlement.Entitlements
import java.io.File

/**
 * Process-wide orchestrator for the in-app update flow. Owns the
 * dialog instances and the download thread so neither is stored on
 * activity instance fields (the activity can be destroyed + recreated,
 * e.g. on rotation, while the download/dialog state is process-wide).
 */
object UpdateManager {

    private const val TAG = "UpdateManager"

    /**
     * Worker threads post results here, so dialogs, toasts and the fields below change on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var startupCheckFired = false
    @Volatile private var downloadInFlight = false

    /** Cached, already-sha-verified APK ready to install without
     *  redownloading. */
    @Volatile private var verifiedApk: File? = null

    /**
     * The newest manifest known to be newer than the running build, so
     * a mandatory update can be re-surfaced on later checkOnStart calls.
     * Null when no newer release is known.
     */
    @Volatile private var pendingManifest: UpdateManifest? = null

    /** True only while the "Install unknown apps" system prompt is in
     *  the foreground expecting a return, so the install flow is only
     *  resumed from that prompt and nothing else. */
    @Volatile private var awaitingUnknownSources = false

    private var currentDialog: AlertDialog? = null
    private var progressUi: UpdateUi.ProgressUi? = null
    private var currentDownloader: UpdateDownloader? = null

    /**
     * Runs the feed check once per process. Later calls re-surface a
     * cached verified APK or a pending mandatory update instead of
     * checking again.
     */
    fun checkOnStart(activity: Activity) {
        // A second dialog never stacks on the install prompt: the pending-update branch requires
        // verifiedApk to be null.
        if (startupCheckFired) {
            val ready = verifiedApk
            if (ready != null && ready.exists()) {
                promptInstall(activity, ready, manual = false)
            }
            val pending = pendingManifest
            if (pending != null && pending.mandatory && verifiedApk == null && !downloadInFlight) {
                showAvailableDialog(activity, pending, manual = false)
            }
            return
        }
        // Set before the worker thread starts, so another call arriving while the first check runs
        // takes the re-surface path instead of checking again.
        startupCheckFired = true
        runCheck(activity, manual = false)
    }

    /**
     * A no-op unless the user was sent to the "Install unknown apps"
     * system prompt by this flow, so stray calls never trigger a
     * surprise install.
     */
    fun resumeAfterUnknownSourcesPrompt(activity: Activity) {
        if (!awaitingUnknownSources) return
        // Cleared before any early return, so only the first call after the settings prompt can
        // act.
        awaitingUnknownSources = false
        val ready = verifiedApk ?: return
        // The cached file can vanish from disk. The stale reference is dropped so later calls
        // don't offer it.
        if (!ready.exists()) {
            verifiedApk = null
            return
        }
        if (UpdateInstaller.canInstall(activity)) {
            UpdateInstaller.launchInstall(activity, ready)
        } else {
            UpdateUi.toastLong(activity, activity.getString(R.string.update_unknown_sources_denied))
        }
    }

    /** Manual re-check (also re-surfaces install-ready). */
    fun checkManual(activity: Activity) {
        runCheck(activity, manual = true)
    }

    // --- internals -------------------------------------------------------

    private fun runCheck(activity: Activity, manual: Boolean) {
        // The startup check returns silently here. Only a manual check tells the user why nothing
        // happens.
        if (downloadInFlight) {
            if (manual) UpdateUi.toast(activity, activity.getString(R.string.update_already_downloading))
            return
        }
        // uid may stay null. Then the entitlement gate below is skipped and the check runs with a
        // null uid.
        val uid = Entitlements.currentBoardUid()
            ?: UsbBus.settingsCache?.get("uid")
        // A manual re-check on a known board without the "ota_app"
        // entitlement is blocked; the startup check still runs.
        if (manual && uid != null && !Entitlements.isAllowed("ota_app")) {
            UpdateUi.toast(activity, activity.getString(R.string.entitlement_blocked_toast))
            return
        }
        if (manual) UpdateUi.toast(activity, activity.getString(R.string.update_checking))

        // The feed check runs off the main thread. Its result returns through mainHandler so the
        // UI is touched on the main thread only.
        Thread({
            val outcome = UpdateChecker.check(uid)
            mainHandler.post { onCheckOutcome(activity, outcome, manual) }
        }, "UpdateCheck").start()
    }

    private fun onCheckOutcome(activity: Activity, outcome: UpdateChecker.Outcome, manual: Boolean) {
        // The activity may be gone when the result arrives. The outcome is then dropped and the
        // cached state is left unchanged.
        if (activity.isFinishing || activity.isDestroyed) return
        when (outcome) {
            is UpdateChecker.Outcome.Manifest -> {
                val manifest = outcome.manifest
                // Only a build newer than the running one counts as an update.
                if (manifest.build > BuildConfig.VERSION_CODE) {
                    // A manifest that differs from the pending one
                    // supersedes any cached APK; an identical one keeps
                    // the cache.
                    val priorPending = pendingManifest
                    // With no prior pending manifest the cache is kept. Any difference in build,
                    // sha256, url or size discards it.
                    if (priorPending != null &&
                        (priorPending.build != manifest.build ||
                            priorPending.sha256 != manifest.sha256 ||
                            priorPending.url != manifest.url ||
                            priorPending.sizeBytes != manifest.sizeBytes)
                    ) {
                        verifiedApk?.delete()
                        verifiedApk = null
                    }
                    pendingManifest = manifest
                    val ready = verifiedApk
                    if (ready != null && ready.exists()) {
                        promptInstall(activity, ready, manual)
                    } else {
                        showAvailableDialog(activity, manifest, manual)
                    }
                } else {
                    pendingManifest = null
                    // The app is already running a build >= the remote
                    // feed: any leftover cached APK is stale. Discard it
                    // so it can never be installed over a newer running
                    // build.
                    verifiedApk?.delete()
                    verifiedApk = null
                    if (manual) UpdateUi.toast(activity, activity.getString(R.string.update_up_to_date))
                }
            }
            is UpdateChecker.Outcome.NoRelease -> {
                pendingManifest = null
                if (manual) UpdateUi.toast(activity, activity.getString(R.string.update_up_to_date))
            }
            is UpdateChecker.Outcome.Failed -> {
                // A failed check leaves pendingManifest and the cached APK as they were.
                Log.w(TAG, "check failed: ${outcome.reason}")
                if (manual) UpdateUi.toastLong(activity, activity.getString(R.string.update_check_failed))
            }
        }
    }

    private fun showAvailableDialog(activity: Activity, manifest: UpdateManifest, manual: Boolean) {
        // Only one available-dialog is kept; a re-check replaces the one already shown.
        currentDialog?.dismiss()
        currentDialog = UpdateUi.showAvailable(
            activity, manifest, BuildConfig.VERSION_NAME,
            onUpdate = { startDownload(activity, manifest) },
            onLater = { currentDialog = null },
        )
    }

    private fun startDownload(activity: Activity, manifest: UpdateManifest) {
        // Guards against a double tap or a retry starting a second download. The flag is cleared
        // only in onDownloadOutcome.
        if (downloadInFlight) return
        downloadInFlight = true
        currentDialog = null  // the available-dialog is done once the user commits

        // Posted so the progress dialog is shown after the current dialog callback returns.
        mainHandler.post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    // The dismiss callback nulls progressUi, so later progress posts return early
                    // at the null check.
                    progressUi = UpdateUi.showDownloading(activity, manifest) { progressUi = null }
                } catch (t: Throwable) {
                    Log.w(TAG, "showDownloading failed", t)
                }
            }
        }

        // The downloader gets the application context, not the Activity.
        val downloader = UpdateDownloader(activity.applicationContext, manifest)
        currentDownloader = downloader

        Thread({
            // A checksum mismatch retries the full download once before
            // a failure is reported to the user.
            var attempt = 0
            // This placeholder is never reported, because the loop always runs the downloader at
            // least once.
            var outcome: UpdateDownloader.Outcome = UpdateDownloader.Outcome.NetworkFailed("not-run")
            while (true) {
                attempt++
                outcome = downloader.run { downloaded, total ->
                    mainHandler.post {
                        val ui = progressUi ?: return@post
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            UpdateUi.updateProgress(ui, activity, downloaded, total)
                        }
                    }
                }
                // Attempt 1 with a mismatch retries and shows the retry toast. Attempt 2 breaks
                // whatever the result. So there are at most two downloads per call.
                if (outcome !is UpdateDownloader.Outcome.ChecksumMismatch) break
                if (attempt > UpdateConfig.MAX_CHECKSUM_RETRIES) break
                mainHandler.post {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        UpdateUi.toast(activity, activity.getString(R.string.update_checksum_retry))
                    }
                }
            }
            // Only the last attempt's outcome is delivered.
            mainHandler.post { onDownloadOutcome(activity, manifest, outcome) }
        }, "UpdateDownload").start()
    }

    private fun onDownloadOutcome(activity: Activity, manifest: UpdateManifest, outcome: UpdateDownloader.Outcome) {
        // Reset before the activity check, so a new download can start even when this activity is
        // already gone.
        downloadInFlight = false
        currentDownloader = null
        progressUi?.dialog?.dismiss()
        progressUi = null
        if (activity.isFinishing || activity.isDestroyed) return
        when (outcome) {
            is UpdateDownloader.Outcome.Verified -> {
                verifiedApk = outcome.file
                // manual = true, so cancelling the install prompt shows the cancel toast.
                promptInstall(activity, outcome.file, manual = true)
            }
            is UpdateDownloader.Outcome.ChecksumMismatch -> {
                Log.w(TAG, "checksum mismatch: got ${outcome.computed} expected ${outcome.expected}")
                UpdateUi.showDownloadFailed(
                    activity, activity.getString(R.string.update_failure_checksum),
                    onRetry = { startDownload(activity, manifest) },
                    onCancel = { currentDialog = null },
                )
            }
            is UpdateDownloader.Outcome.NetworkFailed -> {
                UpdateUi.showDownloadFailed(
                    activity, activity.getString(R.string.update_failure_network, outcome.reason),
                    onRetry = { startDownload(activity, manifest) },
                    onCancel = { currentDialog = null },
                )
            }
            is UpdateDownloader.Outcome.Canceled -> {}
        }
    }

    private fun promptInstall(activity: Activity, apk: File, manual: Boolean) {
        // awaitingUnknownSources is set only when the user taps through to settings. Cancelling
        // leaves resumeAfterUnknownSourcesPrompt a no-op.
        if (!UpdateInstaller.canInstall(activity)) {
            UpdateUi.showUnknownSources(
                activity,
                onAllow = {
                    awaitingUnknownSources = true
                    UpdateInstaller.requestUnknownSources(activity)
                },
                onCancel = { currentDialog = null },
            )
            return
        }
        UpdateUi.showInstallReady(
            activity,
            onInstall = {
                try {
                    // A failure to launch the installer becomes a toast instead of propagating out
                    // of the dialog callback.
                    UpdateInstaller.launchInstall(activity, apk)
                } catch (t: Throwable) {
                    Log.w(TAG, "launchInstall failed", t)
                    UpdateUi.toastLong(activity, activity.getString(R.string.update_install_launch_failed))
                }
            },
            onCancel = {
                currentDialog = null
                if (manual) UpdateUi.toast(activity, activity.getString(R.string.update_install_canceled))
            },
        )
    }

    /** True when a sha-verified APK is cached and ready to install
     *  without redownloading. */
    fun hasVerifiedApkReady(): Boolean {
        val ready = verifiedApk
        return ready != null && ready.exists()
    }

    /**
     * Installs the cached `verifiedApk` without redownloading; if the
     * install permission is still denied, promptInstall falls back to
     * the unknown-sources settings path. With no usable cached APK it
     * only shows a toast and clears the cache.
     */
    fun launchInstallForReadyApk(activity: Activity) {
        val ready = verifiedApk
        if (ready == null || !ready.exists()) {
            UpdateUi.toast(activity, activity.getString(R.string.update_no_ready_apk))
            verifiedApk = null
            return
        }
        promptInstall(activity, ready, manual = true)
    }
}
