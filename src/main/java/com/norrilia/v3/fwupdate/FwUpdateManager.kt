package com.norrilia.v3.fwupdate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.norrilia.v3.R
import com.norrilia.v3.UsbBus
import com.norrilia.v3.entitlement.Entitlements
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Singleton coordinator for the on-demand firmware update flow.
 *
 * Owns the lifecycle across:
 *   1. checkOnDemand()       — calls FwUpdateChecker, shows "update
 *                              available?" dialog if applicable.
 *   2. startServerDownload() — downloads + verifies via [FwUpdateDownloader],
 *                              parses .kdfw, hands off to bootloader.
 *   3. startFromLocalUri()   — same KdfwFile pipeline but reads from a
 *                              user-picked .kdfw on disk.
 *   4. handoff               — issues `bootloader` verb on the live app
 *                              USB stream via [UsbBus.fireCommand] and waits
 *                              for [onBootloaderAttached].
 *   5. flash                 — runs [KdfwUpdater] on a background thread,
 *                              drives [FwUpdateUi] progress per phase, maps
 *                              outcome to a result dialog.
 *   6. app return            — waits for [onAppAttached] (or a timeout)
 *                              and then shows the done dialog.
 *
 * Threading:
 *   - The bootloader-attach and app-attach callbacks are routed to
 *     latches the worker threads block on.
 *   - Result dialogs are always posted to the main handler.
 */
object FwUpdateManager {

    private const val TAG = "FwUpdateManager"

    /**
     * isInFlight treats only IDLE and DONE as idle; every other phase blocks a new check or
     * download.
     */
    enum class FlowPhase {
        IDLE, CHECKING, DOWNLOADING, WAITING_BOOTLOADER, FLASHING, WAITING_APP, DONE
    }

    /**
     * Written from worker threads and read on the main thread, hence volatile.
     */
    @Volatile private var flowPhase: FlowPhase = FlowPhase.IDLE
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Hardware-compatibility byte queried from the board (`hwid` verb).
     * Passed along to the manifest check.
     */
    @Volatile private var lastKnownBoardHwCompat: Int? = null

    /**
     * Last-known firmware version reported by the board via the `version`
     * serial verb. Compared against the server manifest's version rank to
     * decide whether to offer an update.
     */
    @Volatile private var lastKnownBoardVersion: String? = null

    fun lastKnownBoardVersion(): String? = lastKnownBoardVersion
    /**
     * Last-known hardware-compatibility byte ("hw=0x00" → 0x00).
     */
    fun lastKnownBoardHwCompat(): Int? = lastKnownBoardHwCompat

    /**
     * Persist the board's fw version across app sessions so the UI can show
     * it before the board has been queried again.
     */
    private const val PREFS_NAME = "norrilia_v3_fwupdate"
    private const val KEY_LAST_BOARD_VERSION = "last_board_version"

    fun saveLastKnownBoardVersion(ctx: Context, version: String) {
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_BOARD_VERSION, version)
            .apply()
    }

    fun getCachedBoardVersion(ctx: Context): String? {
        return ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_BOARD_VERSION, null)
    }

    @Volatile private var currentDownloader: FwUpdateDownloader? = null
    @Volatile private var currentUpdater: KdfwUpdater? = null
    @Volatile private var pendingImage: KdfwFile? = null
    @Volatile private var pendingSourceName: String = ""

    @Volatile private var attachedBootloaderPort: UsbSerialPort? = null
    @Volatile private var appLatch: CountDownLatch? = null
    @Volatile private var bootloaderLatch: CountDownLatch? = null

    @Volatile private var canceled: Boolean = false
    @Volatile private var pendingTerminalDialog: ((Activity) -> Unit)? = null

    /**
     * Current flow state for callers that need to disable UI affordances
     * while an update is in progress.
     */
    val isInFlight: Boolean
        get() = flowPhase != FlowPhase.IDLE && flowPhase != FlowPhase.DONE

    private data class ProgressSpec(
        val title: String,
        val message: String,
        val indeterminate: Boolean = false,
        val progressDone: Long = 0L,
        val progressTotal: Long = 0L,
        val step: FwStep = FwStep.DOWNLOAD,
    )
    // `progressUi` holds the live progress ui — re-hosted when the
    // calling activity is recreated mid-update.
    @Volatile private var progressSpec: ProgressSpec? = null
    private var progressUi: FwUpdateUi.ProgressUi? = null
    @Volatile private var progressHost: Activity? = null
    @Volatile private var lifecycleCallbacksRegistered: Boolean = false
    /** Most-recently-resumed activity. Weak so we never pin a destroyed
     *  activity in memory if the lifecycle callback misses a
     *  destroy event somehow. */
    @Volatile private var resumedActivityRef: java.lang.ref.WeakReference<Activity>? = null

    // ------------------------------------------------------------------
    // Lifecycle hooks (called from MainActivity / UsbBus)
    // ------------------------------------------------------------------

    /**
     * Query the board for its firmware version on a worker thread:
     * 1. Drain the port.
     * 2. Fire the `version` verb through UsbBus.writeCommandSync.
     * 3. Read the response with an 800 ms timeout via UsbBus.readLineSync.
     * 4. Parse + cache the version.
     */
    fun queryBoardVersion(activity: Activity) {
        // A missing port means there is no board to ask. While streaming is active the sync
        // write/read path is skipped.
        if (UsbBus.port == null) return
        if (UsbBus.streamingActive) return
        Thread({
            // Discarding pending bytes first keeps leftover stream output from being read as the
            // reply line.
            UsbBus.drainPortSync(80)
            if (!UsbBus.writeCommandSync("version")) return@Thread
            val resp = UsbBus.readLineSync(800) ?: return@Thread
            val ver = parseFwVersion(resp) ?: return@Thread
            lastKnownBoardVersion = ver
            saveLastKnownBoardVersion(activity, ver)
            mainHandler.post {
            }
            Log.i(TAG, "board firmware version = $ver")
        }, "FwUpdate-VersionQuery").start()
    }

    /**
     * Blocking variant of [queryBoardVersion]; runs on the calling thread.
     */
    fun queryBoardVersionSync(ctx: Context) {
        if (UsbBus.port == null) return
        if (UsbBus.streamingActive) return
        UsbBus.drainPortSync(80)
        if (!UsbBus.writeCommandSync("version")) return
        val resp = UsbBus.readLineSync(800) ?: return
        val ver = parseFwVersion(resp) ?: return
        lastKnownBoardVersion = ver
        saveLastKnownBoardVersion(ctx, ver)
        Log.i(TAG, "board firmware version = $ver")
    }

    /**
     * Query the board for its hardware-compatibility byte via the `hwid`
     * serial verb. Runs on the calling thread with the same drain + write +
     * [UsbBus.readLineSync] pattern as [queryBoardVersionSync].
     */
    fun queryBoardHwCompatSync() {
        if (UsbBus.port == null) return
        if (UsbBus.streamingActive) return
        UsbBus.drainPortSync(80)
        if (!UsbBus.writeCommandSync("hwid")) return
        val resp = UsbBus.readLineSync(800) ?: return
        parseHwCompat(resp)?.let {
            lastKnownBoardHwCompat = it
            Log.i(TAG, "board hw_compat = $it")
        }
    }

    /**
     * Entry point for an on-demand update check. Hits the manifest and, if
     * the offered fw is newer than the board's current fw, opens the
     * UpdateAvailable dialog. Toasts when the board is already current.
     */
    fun checkOnDemand(activity: Activity) {
        // Track the activity for deferred terminal-dialog posts.
        ensureLifecycleTracker(activity)

        if (isInFlight) {
            FwUpdateUi.toast(activity, activity.getString(R.string.fwupdate_already_in_flight))
            return
        }
        // Unlicensed boards cannot install firmware updates.
        if (UsbBus.isUnlicensed) {
            FwUpdateUi.toast(activity, activity.getString(R.string.license_gate_blocked_toast))
            return
        }
        // Entitlement gate: boards without `ota_firmware` are refused.
        if (!Entitlements.isAllowed("ota_firmware")) {
            FwUpdateUi.toast(activity, activity.getString(R.string.entitlement_blocked_toast))
            return
        }

        // The phase is set before the worker starts, so a second tap during the check is refused
        // by isInFlight.
        flowPhase = FlowPhase.CHECKING
        FwUpdateUi.toast(activity, activity.getString(R.string.fwupdate_checking))

        Thread({
            // The hw-compat byte is queried only while unknown, and later checks reuse it. If the
            // query fails, null is sent to the manifest check.
            if (lastKnownBoardHwCompat == null) queryBoardHwCompatSync()
            // Board uid for the manifest call; falls back to the cached
            // settings snapshot and may stay null.
            val uid = Entitlements.currentBoardUid() ?: UsbBus.settingsCache?.get("uid")
            val outcome = FwUpdateChecker.check(lastKnownBoardHwCompat, uid)
            // A rotation meanwhile replaces the activity; the outcome goes to the live one.
            mainHandler.post { onCheckOutcome(liveHostOr(activity) ?: activity, outcome) }
        }, "FwUpdate-Check").start()
    }

    private fun onCheckOutcome(activity: Activity, outcome: FwUpdateChecker.Outcome) {
        // Resetting to IDLE when the host is gone keeps isInFlight from staying true, which would
        // refuse every later check.
        if (activity.isFinishing || activity.isDestroyed) {
            flowPhase = FlowPhase.IDLE
            return
        }
        when (outcome) {
            is FwUpdateChecker.Outcome.Manifest -> {
                // Skip the prompt entirely when the server version isn't
                // strictly newer than what the board already reports.
                val installedRank = lastKnownBoardVersion
                    ?.let { parseVersionTriplet(it) }
                    ?.let { (maj, min, pat) ->
                        (maj.toLong() shl 16) or (min.toLong() shl 8) or pat.toLong()
                    }
                // The installed rank packs major, minor and patch into one number as (major shl
                // 16) or (minor shl 8) or patch, the scale the manifest's versionRank is compared
                // on here. For example, 1.2.3 gives 65536 + 512 + 3 = 66051. An equal or lower
                // server rank counts as up to date. If the board version is unknown or
                // unparseable, installedRank is null and the offer is always shown.
                if (installedRank != null && outcome.manifest.versionRank <= installedRank) {
                    flowPhase = FlowPhase.IDLE
                    FwUpdateUi.toast(activity, activity.getString(R.string.fwupdate_up_to_date))
                    return
                }
                // The phase goes back to IDLE before the dialog opens, so the isInFlight guard in
                // startServerDownload lets "update now" through.
                flowPhase = FlowPhase.IDLE
                FwUpdateUi.showAvailable(
                    activity,
                    outcome.manifest,
                    boardVersionLabel = lastKnownBoardVersion,
                    onUpdateNow = { startServerDownload(activity, outcome.manifest) },
                    onDismiss = {},
                )
            }
            is FwUpdateChecker.Outcome.NoRelease -> {
                flowPhase = FlowPhase.IDLE
                FwUpdateUi.toast(activity, activity.getString(R.string.fwupdate_up_to_date))
            }
            is FwUpdateChecker.Outcome.Failed -> {
                flowPhase = FlowPhase.IDLE
                Log.w(TAG, "manifest check failed: ${outcome.reason}")
                FwUpdateUi.toastLong(activity, activity.getString(R.string.fwupdate_check_failed))
            }
        }
    }

    /**
     * Download from a manifest. Surfaces progress, verifies via
     * [FwUpdateDownloader], re-downloads once on checksum mismatch, then
     * hands off to the bootloader flash path.
     */
    private fun startServerDownload(activity: Activity, manifest: FwUpdateManifest) {
        if (isInFlight) return
        flowPhase = FlowPhase.DOWNLOADING
        // The flag stays true after a cancel() until the next flow (this download or a local flash)
        // resets it. Without this reset, the handoff and app-return threads would exit early.
        canceled = false

        openProgress(
            activity,
            title = activity.getString(R.string.fwupdate_progress_downloading_title),
            message = activity.getString(R.string.fwupdate_progress_downloading_initial),
            indeterminate = false,
            progressDone = 0L,
            progressTotal = 0L,
            step = FwStep.DOWNLOAD,
        )

        // The downloader gets the application context, so the worker does not depend on the
        // activity's lifetime.
        val appCtx = activity.applicationContext
        val downloader = FwUpdateDownloader(appCtx, manifest)
        currentDownloader = downloader

        Thread({
            var attempt = 0
            var outcome: FwUpdateDownloader.Outcome
            while (true) {
                attempt++
                outcome = downloader.run { done, total ->
                    // updateProgress re-resolves progressUi at
                    // dispatch time so re-hosting between submit and
                    // running just works.
                    updateProgress { spec ->
                        spec.copy(
                            message = activity.getString(
                                R.string.fwupdate_progress_downloading_msg,
                                formatMb(done),
                                formatMb(total),
                            ),
                            indeterminate = false,
                            progressDone = done,
                            progressTotal = total,
                        )
                    }
                }
                // attempt is 1 on the first pass, so exactly one automatic re-download follows a
                // checksum mismatch. A second mismatch (attempt 2) breaks out and reaches
                // onDownloadOutcome, which lets the user retry by hand.
                if (outcome is FwUpdateDownloader.Outcome.ChecksumMismatch && attempt <= FwUpdateConfig.MAX_CHECKSUM_RETRIES) {
                    mainHandler.post {
                        FwUpdateUi.toast(activity, activity.getString(R.string.fwupdate_checksum_retry))
                    }
                    continue
                }
                break
            }
            // The field is cleared so a later cancel() cannot reach a finished downloader.
            currentDownloader = null
            // A rotation during the download replaces the activity; the outcome goes to the live one.
            mainHandler.post { onDownloadOutcome(liveHostOr(activity) ?: activity, manifest, outcome) }
        }, "FwUpdate-Download").start()
    }

    private fun onDownloadOutcome(
        activity: Activity,
        manifest: FwUpdateManifest,
        outcome: FwUpdateDownloader.Outcome,
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            safeDismissProgress()
            flowPhase = FlowPhase.IDLE
            return
        }
        when (outcome) {
            is FwUpdateDownloader.Outcome.Verified -> {
                val bytes = try {
                    outcome.file.readBytes()
                } catch (t: Throwable) {
                    Log.w(TAG, "couldn't read verified .kdfw", t)
                    failHard(activity, activity.getString(R.string.fwupdate_failed_local_read, t.message ?: t.javaClass.simpleName)) {
                        startServerDownload(activity, manifest)
                    }
                    return
                }
                val parsed = try {
                    KdfwFile.parse(bytes)
                } catch (e: KdfwFile.ParseError) {
                    Log.w(TAG, "downloaded .kdfw parse failed", e)
                    // No retry is offered, because parse errors are reported without
                    // re-downloading.
                    failHard(activity, activity.getString(R.string.fwupdate_failed_kdfw_parse, e.message ?: "bad .kdfw"), retry = null)
                    return
                }
                pendingImage = parsed
                pendingSourceName = manifest.latest
                beginBoardHandoff(activity)
            }
            is FwUpdateDownloader.Outcome.ChecksumMismatch -> {
                // Only the first 12 characters of each hash are shown, which keeps the dialog
                // short.
                val body = activity.getString(
                    R.string.fwupdate_failed_checksum,
                    outcome.computed.take(12),
                    outcome.expected.take(12),
                )
                failHard(activity, body) { startServerDownload(activity, manifest) }
            }
            is FwUpdateDownloader.Outcome.NetworkFailed -> {
                val body = activity.getString(R.string.fwupdate_failed_network, outcome.reason)
                failHard(activity, body) { startServerDownload(activity, manifest) }
            }
            is FwUpdateDownloader.Outcome.Canceled -> {
                // A cancel closes the progress dialog silently, with no result dialog.
                safeDismissProgress()
                flowPhase = FlowPhase.IDLE
            }
        }
    }

    /**
     * Kick off the side-load path: a user-picked .kdfw on local storage.
     * Reads bytes on a worker thread, parses, shows confirm, hands off.
     */
    fun startFromLocalUri(activity: Activity, uri: Uri) {
        // Track the activity for deferred terminal-dialog posts.
        ensureLifecycleTracker(activity)

        if (isInFlight) {
            FwUpdateUi.toast(activity, activity.getString(R.string.fwupdate_already_in_flight))
            return
        }
        // Unlicensed boards cannot install firmware updates; tell the user
        // instead of silently dropping the request.
        if (UsbBus.isUnlicensed) {
            FwUpdateUi.toast(activity, activity.getString(R.string.license_gate_blocked_toast))
            return
        }
        // The label falls back from the provider's display name, to the last URI path segment, to
        // "kdfw".
        val displayName = queryDisplayName(activity, uri) ?: uri.lastPathSegment ?: "kdfw"
        Thread({
            val bytes = try {
                // When the provider returns no stream, an empty array is handed to KdfwFile.parse.
                activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            } catch (t: Throwable) {
                Log.w(TAG, "couldn't read local file", t)
                mainHandler.post {
                    // A rotation during the read replaces the activity; dialogs go to the live one.
                    val host = liveHostOr(activity) ?: return@post
                    FwUpdateUi.showFailed(
                        host,
                        title = activity.getString(R.string.fwupdate_failed_title),
                        body = activity.getString(R.string.fwupdate_failed_local_read, t.message ?: t.javaClass.simpleName),
                        canRetry = false,
                        onRetry = {},
                        onCancel = { flowPhase = FlowPhase.IDLE },
                    )
                }
                return@Thread
            }
            val parsed = try {
                KdfwFile.parse(bytes)
            } catch (e: KdfwFile.ParseError) {
                Log.w(TAG, "local .kdfw parse failed", e)
                mainHandler.post {
                    // A rotation during the read replaces the activity; dialogs go to the live one.
                    val host = liveHostOr(activity) ?: return@post
                    FwUpdateUi.showFailed(
                        host,
                        title = activity.getString(R.string.fwupdate_failed_title),
                        body = activity.getString(R.string.fwupdate_failed_kdfw_parse, e.message ?: "bad .kdfw"),
                        canRetry = false,
                        onRetry = {},
                        onCancel = { flowPhase = FlowPhase.IDLE },
                    )
                }
                return@Thread
            }
            mainHandler.post {
                val host = liveHostOr(activity) ?: return@post
                // Hand the board version to the confirm dialog so the user
                // sees what is being flashed over what before committing.
                FwUpdateUi.showLocalFileConfirm(
                    host,
                    parsed,
                    fileDisplayName = displayName,
                    boardVersionLabel = lastKnownBoardVersion,
                    onFlash = {
                        canceled = false
                        pendingImage = parsed
                        pendingSourceName = displayName
                        beginBoardHandoff(host)
                    },
                    onCancel = { flowPhase = FlowPhase.IDLE },
                )
            }
        }, "FwUpdate-LocalRead").start()
    }

    /**
     * Issue the `bootloader` verb on the live app USB stream and wait
     * (max 8 s) for the bootloader port to attach, then run a
     * [KdfwUpdater] on it. Runs on a worker thread.
     */
    private fun beginBoardHandoff(activity: Activity) {
        // Without a pending image there is nothing to flash, and the call does nothing.
        val image = pendingImage ?: return

        // Fast path: board is already in bootloader mode (PID 0x4001).
        // Skip the handoff and flash the existing connection directly.
        val existing = UsbBus.port
        // Any exception while reading the product id is treated as "not in bootloader", which
        // falls through to the normal handoff.
        val existingPid = try {
            existing?.driver?.device?.productId
        } catch (t: Throwable) { null }
        // With the board already in bootloader mode, no latch is armed and the flash runs on the
        // existing UsbBus port.
        if (existing != null && existingPid == BootloaderCommands.BOOTLOADER_PRODUCT_ID) {
            Log.i(TAG, "board already in bootloader (PID 0x4001) — skipping handoff")
            attachedBootloaderPort = existing
            flowPhase = FlowPhase.FLASHING
            openProgress(activity, activity.getString(R.string.fwupdate_progress_flash_title),
                activity.getString(R.string.fwupdate_progress_flash_initial), indeterminate = false,
                step = FwStep.WRITE)
            Thread({ runFlash(activity, image, existing) },
                "FwUpdate-FlashDirect").start()
            return
        }

        openProgress(activity, activity.getString(R.string.fwupdate_progress_handoff_title),
            activity.getString(R.string.fwupdate_progress_handoff_msg), indeterminate = true,
            step = FwStep.ENTER)
        flowPhase = FlowPhase.WAITING_BOOTLOADER
        // The latch and the cleared port are set up before the worker fires the bootloader verb.
        // This way an attach that arrives quickly still finds a latch to count down and is never
        // confused with an older port.
        bootloaderLatch = CountDownLatch(1)
        attachedBootloaderPort = null

        Thread({
            // 1. Ask the app firmware to reboot into the bootloader.
            if (UsbBus.port != null) {
                UsbBus.fireCommand("bootloader")
            }

            // 2. Wait for the bootloader port to attach (8 s).
            val latch = bootloaderLatch ?: return@Thread
            // The wait ends on attach, on cancel, or after 8 s, and a timeout returns false.
            val seen = latch.await(FwUpdateConfig.WAIT_FOR_BOOTLOADER_MS, TimeUnit.MILLISECONDS)
            // The handoff is over, so a later attach finds no latch and shows the idle toast.
            bootloaderLatch = null
            // cancel() counts this latch down, so seen can be true after a cancel. The canceled
            // flag must therefore be checked before seen.
            if (canceled) return@Thread
            if (!seen) {
                mainHandler.post {
                    failHard(activity,
                        activity.getString(R.string.fwupdate_failed_no_bootloader),
                        retry = { liveHostOr(activity)?.let { beginBoardHandoff(it) } })
                }
                return@Thread
            }

            // A count-down can arrive without a port, for example via cancel() or after
            // onAppAttached cleared it. That case is reported as no bootloader found.
            val port = attachedBootloaderPort
            if (port == null) {
                mainHandler.post {
                    failHard(activity,
                        activity.getString(R.string.fwupdate_failed_no_bootloader),
                        retry = { liveHostOr(activity)?.let { beginBoardHandoff(it) } })
                }
                return@Thread
            }

            // 3. Give the bootloader 250 ms to settle.
            try { Thread.sleep(FwUpdateConfig.POST_OPEN_SETTLE_MS) } catch (_: InterruptedException) {}

            runFlash(activity, image, port)
        }, "FwUpdate-Handoff").start()
    }

    private fun runFlash(activity: Activity, image: KdfwFile, port: UsbSerialPort) {
        flowPhase = FlowPhase.FLASHING
        updateProgress { spec ->
            spec.copy(
                title = activity.getString(R.string.fwupdate_progress_flash_title),
                message = activity.getString(R.string.fwupdate_progress_flash_initial),
                indeterminate = false,
                progressDone = 0L,
                progressTotal = image.totalSize.toLong(),
                step = FwStep.WRITE,
            )
        }

        val transport = BootloaderTransport(port)
        // A failed handshake goes through failBootloaderMode, because the board is presumably
        // already in the bootloader and a retry must re-acquire that device.
        if (!transport.handshake()) {
            failBootloaderMode(activity, image, activity.getString(R.string.fwupdate_failed_handshake))
            return
        }

        val updater = KdfwUpdater(transport, image)
        currentUpdater = updater
        // Log chunk progress at 10% granularity; per-phase milestones
        // still log every time.
        var lastLoggedChunkPct = -1

        val outcome = updater.run(object : KdfwUpdater.Listener {
            override fun onPhase(phase: KdfwUpdater.Phase) {
                Log.i(TAG, "kdfw: phase → ${phase.name}")
                val msgRes = when (phase) {
                    KdfwUpdater.Phase.BEGIN      -> R.string.fwupdate_phase_begin
                    KdfwUpdater.Phase.HEADER     -> R.string.fwupdate_phase_header
                    KdfwUpdater.Phase.CIPHERTEXT -> R.string.fwupdate_phase_ciphertext
                    KdfwUpdater.Phase.SIGNATURE  -> R.string.fwupdate_phase_signature
                    KdfwUpdater.Phase.FINALIZE   -> R.string.fwupdate_phase_finalize
                    KdfwUpdater.Phase.BOOT_APP   -> R.string.fwupdate_phase_boot_app
                    KdfwUpdater.Phase.ABORT      -> R.string.fwupdate_phase_abort
                }
                // FINALIZE and BOOT_APP send no chunk progress, so the bar switches to
                // indeterminate for them.
                val indet = phase == KdfwUpdater.Phase.FINALIZE || phase == KdfwUpdater.Phase.BOOT_APP
                val msg = activity.getString(msgRes)
                updateProgress { spec -> spec.copy(message = msg, indeterminate = indet) }
            }

            override fun onChunkProgress(uploaded: Long, total: Long) {
                // A total of 0 yields 0 % instead of dividing by zero. For example, 3500 of 10000
                // bytes gives (100 * 3500) / 10000 = 35.
                val pct = if (total > 0L) ((100L * uploaded) / total).toInt() else 0
                // lastLoggedChunkPct starts at -1, and -1 / 10 is 0 in integer division, so
                // nothing is logged below 10 %. After that, one line is logged each time the
                // percentage enters a new tens bucket, e.g. 10, 20, 30.
                if (pct / 10 != lastLoggedChunkPct / 10) {
                    Log.i(TAG, "kdfw: uploaded $uploaded / $total ($pct %)")
                    lastLoggedChunkPct = pct
                }
                updateProgress { spec ->
                    spec.copy(
                        indeterminate = false,
                        progressDone = uploaded,
                        progressTotal = total,
                    )
                }
            }

            override fun onLog(line: String) {
                Log.i(TAG, "kdfw: $line")
            }
        })
        currentUpdater = null
        Log.i(TAG, "kdfw: final outcome → ${outcome::class.simpleName} $outcome")
        // cancel() already closed the flow; a flash it stopped, or one that ended anyway, shows nothing.
        if (canceled) return

        when (outcome) {
            is KdfwUpdater.Outcome.Success -> {
                beginAppReturn(activity, image)
            }
            is KdfwUpdater.Outcome.VersionRollback -> {
                val body = activity.getString(
                    R.string.fwupdate_failed_rollback,
                    "${outcome.installedMajor}.${outcome.installedMinor}.${outcome.installedPatch}",
                    "${outcome.incomingMajor}.${outcome.incomingMinor}.${outcome.incomingPatch}",
                )
                failBootloaderMode(activity, image, body)
            }
            is KdfwUpdater.Outcome.CrcMismatch -> {
                // CRCs are shown as 8 zero-padded hex digits, e.g. 0x1A2B becomes "0x00001A2B".
                val body = activity.getString(
                    R.string.fwupdate_failed_crc,
                    "0x%08X".format(outcome.computed),
                    "0x%08X".format(outcome.expected),
                )
                failBootloaderMode(activity, image, body)
            }
            is KdfwUpdater.Outcome.SignatureInvalid -> {
                val body = activity.getString(R.string.fwupdate_failed_signature)
                failBootloaderMode(activity, image, body)
            }
            is KdfwUpdater.Outcome.DeviceError -> {
                val body = activity.getString(
                    R.string.fwupdate_failed_device_error,
                    outcome.phase.name,
                    outcome.statusName,
                )
                failBootloaderMode(activity, image, body)
            }
            is KdfwUpdater.Outcome.TransportFailed -> {
                val body = activity.getString(
                    R.string.fwupdate_failed_transport,
                    outcome.phase.name,
                    outcome.reason,
                )
                failBootloaderMode(activity, image, body)
            }
        }
    }

    private fun beginAppReturn(activity: Activity, image: KdfwFile) {
        flowPhase = FlowPhase.WAITING_APP
        // Optimistic cache update — assume the board now runs the version
        // of the image we just flashed.
        val newVer = image.versionString
        // The cache is written before the board confirms the new version, so the label shows the
        // flashed image's version even if the app never re-attaches.
        lastKnownBoardVersion = newVer
        saveLastKnownBoardVersion(activity, newVer)

        updateProgress { spec ->
            spec.copy(
                title = activity.getString(R.string.fwupdate_progress_rebooting_title),
                message = activity.getString(R.string.fwupdate_progress_rebooting_msg),
                indeterminate = true,
                step = FwStep.VERIFY,
            )
        }
        appLatch = CountDownLatch(1)
        Thread({
            // The await result is ignored, so both an attach and the 8 s timeout lead to the done
            // dialog.
            appLatch?.await(FwUpdateConfig.WAIT_FOR_APP_MS, TimeUnit.MILLISECONDS)
            if (canceled) return@Thread
            mainHandler.post {
                safeDismissProgress()
                pendingImage = null
                flowPhase = FlowPhase.DONE
                // Deferred-dialog path. If the user navigated away during
                // the flash, the lambda lands in pendingTerminalDialog and
                // is replayed by the registered
                // Application.ActivityLifecycleCallbacks when a live
                // activity is resumed again.
                showOrDeferTerminal(
                    activity,
                    activity.getString(R.string.fwupdate_done_message_with_version, newVer)
                ) { alive ->
                    FwUpdateUi.showDone(alive, newVer) { flowPhase = FlowPhase.IDLE }
                }
            }
        }, "FwUpdate-AppReturn").start()
    }

    /**
     * This touches the progress ui and dialogs, so callers invoke it on the main thread, either
     * directly or via mainHandler.post.
     */
    private fun failHard(activity: Activity, body: String, retry: (() -> Unit)?) {
        safeDismissProgress()
        flowPhase = FlowPhase.IDLE
        // A null retry hides the retry button (canRetry = false).
        // Deferred-dialog path (see beginAppReturn for rationale).
        showOrDeferTerminal(
            activity,
            "${activity.getString(R.string.fwupdate_failed_title)}: $body",
        ) { alive ->
            FwUpdateUi.showFailed(
                alive,
                title = alive.getString(R.string.fwupdate_failed_title),
                body = body,
                canRetry = (retry != null),
                onRetry = { retry?.invoke() },
                onCancel = { /* failHard already flipped flowPhase to IDLE; nothing else to do. */ },
            )
        }
    }

    /**
     * Specialized [failHard] used while the board is in the bootloader.
     * Always offers a RETRY button, which re-acquires the bootloader port
     * via [reAcquireBootloaderAndFlash] and flashes the same image again.
     */
    private fun failBootloaderMode(activity: Activity, image: KdfwFile, body: String) {
        // Called from worker threads — marshal all UI work to the main
        // looper.
        mainHandler.post {
            safeDismissProgress()
            flowPhase = FlowPhase.IDLE
            // Deferred-dialog path. Captures `image + body + activity` so
            // a replay produces a correctly-bound retry button.
            val title = activity.getString(R.string.fwupdate_failed_bootloader_title)
            showOrDeferTerminal(
                activity,
                "${title}: $body",
            ) { alive ->
                FwUpdateUi.showFailed(
                    alive,
                    title = alive.getString(R.string.fwupdate_failed_bootloader_title),
                    body = "${alive.getString(R.string.fwupdate_failed_bootloader_prefix)}\n\n$body",
                    canRetry = true,
                    onRetry = {
                        pendingImage = image
                        val host = liveHostOr(alive) ?: return@showFailed
                        flowPhase = FlowPhase.FLASHING
                        openProgress(
                            host,
                            host.getString(R.string.fwupdate_progress_flash_title),
                            host.getString(R.string.fwupdate_progress_flash_initial),
                            indeterminate = false, step = FwStep.WRITE,
                        )
                        Thread({
                            // The re-acquire and the flash block on USB I/O, so they run off the
                            // main thread.
                            reAcquireBootloaderAndFlash(host, image)
                        }, "FwUpdate-Retry").start()
                    },
                    onCancel = { /* failBootloaderMode already flipped flowPhase to IDLE. */ },
                )
            }
        }
    }

    /**
     * Retry path for [failBootloaderMode]. Drops the current connection and
     * re-acquires the bootloader device imperatively: probe the attached
     * drivers for VID 0xCAFE / PID 0x4001, check permission, `open` +
     * `setParameters`, set `UsbBus.port`, then call `runFlash` directly.
     */
    private fun reAcquireBootloaderAndFlash(activity: Activity, image: KdfwFile) {
        // Drop the failed bootloader connection.
        val staleConn = UsbBus.connection
        // The stale port and connection are closed and unpublished before probing. Close errors
        // are ignored because the device may already be gone.
        val stalePort = UsbBus.port
        try { stalePort?.close() } catch (_: Throwable) {}
        try { staleConn?.close() } catch (_: Throwable) {}
        UsbBus.port = null
        UsbBus.connection = null
        UsbBus.clearPendingBytes()
        attachedBootloaderPort = null

        val mgr = activity.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mgr)
            .filter { it.device.vendorId == BootloaderCommands.VENDOR_ID && it.device.productId == BootloaderCommands.BOOTLOADER_PRODUCT_ID }
        val driver = drivers.firstOrNull()
        if (driver == null) {
            Log.w(TAG, "retry: no bootloader-PID device found in UsbManager.deviceList")
            mainHandler.post {
                failBootloaderMode(
                    activity, image,
                    activity.getString(R.string.fwupdate_failed_retry_no_device),
                )
            }
            return
        }

        // Without permission for the bootloader-PID device the user has to
        // re-plug it; surface a clear instruction.
        val device = driver.device
        // openDevice needs USB permission for this exact device. Without it, the user is asked to
        // re-plug instead.
        if (!mgr.hasPermission(device)) {
            Log.w(TAG, "retry: no USB permission for bootloader device — needs replug")
            mainHandler.post {
                failBootloaderMode(
                    activity, image,
                    activity.getString(R.string.fwupdate_failed_retry_no_permission),
                )
            }
            return
        }

        val conn = mgr.openDevice(device)
        if (conn == null) {
            Log.w(TAG, "retry: openDevice returned null")
            mainHandler.post {
                failBootloaderMode(
                    activity, image,
                    activity.getString(
                        R.string.fwupdate_failed_retry_open_failed,
                        "openDevice returned null",
                    ),
                )
            }
            return
        }
        val port = try {
            // If the driver has no ports, first() throws NoSuchElementException, which the catch
            // below reports as an open failure.
            val p = driver.ports.first()
            p.open(conn)
            // 115200 baud, 8 data bits, 1 stop bit, no parity.
            p.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            p
        } catch (t: Throwable) {
            Log.w(TAG, "retry: port.open failed", t)
            // The connection is closed here because the port never took ownership of it.
            try { conn.close() } catch (_: Throwable) {}
            mainHandler.post {
                failBootloaderMode(
                    activity, image,
                    activity.getString(
                        R.string.fwupdate_failed_retry_open_failed,
                        t.message ?: t.javaClass.simpleName,
                    ),
                )
            }
            return
        }

        // Pending bytes are cleared again just before publishing, so bytes buffered during the
        // reopen are not read by the flash.
        UsbBus.clearPendingBytes()
        UsbBus.connection = conn
        UsbBus.port = port
        attachedBootloaderPort = port
        Log.i(TAG, "retry: bootloader port re-acquired, running flash")
        runFlash(activity, image, port)
    }

    private fun formatMb(bytes: Long): String {
        // Divides by 1024 * 1024 and keeps one decimal, e.g. 5242880 bytes gives "5.0 MB". The
        // decimal separator follows the default locale.
        val mb = bytes / 1_048_576.0
        return String.format("%.1f MB", mb)
    }

    /**
     * Called when the bootloader port attaches. Wakes the handoff thread.
     */
    fun onBootloaderAttached(activity: Activity, port: UsbSerialPort) {
        // The port is stored before countDown, so the handoff thread reads it right after await
        // returns.
        attachedBootloaderPort = port
        val latch = bootloaderLatch
        // With no latch armed, an attach outside a handoff only shows a toast.
        if (latch != null) {
            latch.countDown()
            return
        }
        // No pending handoff — surface an informational toast so the
        // attach isn't a silent mystery.
        mainHandler.post {
            FwUpdateUi.toastLong(activity, activity.getString(R.string.fwupdate_bootloader_attached_idle))
        }
    }

    /** Called after the post-flash app port attaches. Wakes the
     *  app-return thread. */
    fun onAppAttached(activity: Activity) {
        // Clearing the port stops a later handoff from flashing over the app-mode connection.
        attachedBootloaderPort = null
        appLatch?.countDown()
    }

    /** Cancel an in-flight update. Idempotent. */
    fun cancel() {
        // canceled is set before the latches are counted down, so the threads woken by countDown
        // already see true and exit without showing dialogs; the progress dialog closes here.
        canceled = true
        currentDownloader?.cancel()
        currentUpdater?.cancel()
        flowPhase = FlowPhase.IDLE
        mainHandler.post { safeDismissProgress() }
        bootloaderLatch?.countDown()
        appLatch?.countDown()
    }

    private fun parseFwVersion(line: String): String? {
        // A triplet after "fw=" is preferred. Failing that, the first bare a.b.c on word
        // boundaries is taken. For example, "fw=1.4.2 rev 2.0.0" gives "1.4.2". A line with no
        // triplet gives null and nothing is cached.
        Regex("""fw=([0-9]+)\.([0-9]+)\.([0-9]+)""").find(line)?.let {
            return "${it.groupValues[1]}.${it.groupValues[2]}.${it.groupValues[3]}"
        }
        Regex("""\b([0-9]+)\.([0-9]+)\.([0-9]+)\b""").find(line)?.let {
            return "${it.groupValues[1]}.${it.groupValues[2]}.${it.groupValues[3]}"
        }
        return null
    }

    private fun parseHwCompat(line: String): Int? {
        // The hex form is tried first because the decimal pattern would also match "hw=0x1A" and
        // return 0. "hw=0x1A" gives 26 and "hw=12" gives 12. A value too large for Int makes
        // toIntOrNull return null.
        Regex("""hw=0x([0-9a-fA-F]+)""").find(line)?.let {
            return it.groupValues[1].toIntOrNull(16)
        }
        Regex("""hw=([0-9]+)""").find(line)?.let {
            return it.groupValues[1].toIntOrNull()
        }
        return null
    }

    private fun parseVersionTriplet(v: String): Triple<Int, Int, Int>? {
        // The match is anchored at the start only, so suffixes are ignored: "1.2.3-rc1" gives (1,
        // 2, 3). A component too long for Int makes the whole parse null.
        val m = Regex("""^([0-9]+)\.([0-9]+)\.([0-9]+)""").find(v) ?: return null
        val major = m.groupValues[1].toIntOrNull() ?: return null
        val minor = m.groupValues[2].toIntOrNull() ?: return null
        val patch = m.groupValues[3].toIntOrNull() ?: return null
        return Triple(major, minor, patch)
    }

    /**
     * Query the content resolver for the .kdfw source file's
     * DISPLAY_NAME. Used by [startFromLocalUri] to label the confirm dialog.
     * Returns null if the provider doesn't expose a display name. Never
     * throws.
     */
    private fun queryDisplayName(activity: Activity, uri: Uri): String? = try {
        // A null projection returns all columns. use closes the cursor, and any exception makes
        // the result null.
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
        }
    } catch (_: Throwable) { null }

    // ------------------------------------------------------------------
    // Auto-rehost machinery.
    // ------------------------------------------------------------------

    /** Idempotently register an ActivityLifecycleCallbacks on the
     *  Application so a same-process Activity recreation
     *  (rotate, theme change, low-memory teardown) re-mounts the progress
     *  dialog on the freshly-resumed instance. Cheap to call — bails on
     *  the second hit via the [lifecycleCallbacksRegistered] flag.
     *
     *  Called from the user-anchored entry points
     *  (checkOnDemand / startFromLocalUri).
     */
    private fun ensureLifecycleTracker(activity: Activity) {
        // Always update the resumedActivityRef even if the callbacks are
        // already registered: the instance captured the first time may
        // have been destroyed since, and subsequent dialogs need a live
        // window.
        resumedActivityRef = java.lang.ref.WeakReference(activity)
        // The object lives for the whole process, so the callbacks are registered only once. Later
        // calls only refresh resumedActivityRef.
        if (lifecycleCallbacksRegistered) return
        val app = activity.application ?: return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                resumedActivityRef = java.lang.ref.WeakReference(a)
                rehostProgressIfNeeded(a)
                drainPendingTerminalDialog(a)
            }
            override fun onActivityPaused(a: Activity) {
                // Clearing on pause keeps liveHostOr from picking an activity that is no longer in
                // front.
                if (resumedActivityRef?.get() === a) resumedActivityRef = null
            }
            override fun onActivityDestroyed(a: Activity) {
                // Only clear the stale refs. A recreated Activity fires
                // onActivityResumed shortly after and re-populates both;
                // rehostProgressIfNeeded moves the dialog on resume.
                if (resumedActivityRef?.get() === a) resumedActivityRef = null
                // Clearing progressHost makes rehostProgressIfNeeded treat the next resumed
                // activity as a new host.
                if (progressHost === a) progressHost = null
            }
            override fun onActivityCreated(a: Activity, savedInstanceState: android.os.Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: android.os.Bundle) {}
        })
        lifecycleCallbacksRegistered = true
    }

    /** Return the live currently-resumed activity, or [fallback] if that
     *  one is destroyed / unset, or null if neither is alive. Used to pick
     *  a valid host for terminal dialogs and retries. */
    private fun liveHostOr(fallback: Activity): Activity? {
        val cur = resumedActivityRef?.get()
        return when {
            // The resumed activity wins over the captured one. Either must be neither finishing
            // nor destroyed.
            cur != null && !cur.isFinishing && !cur.isDestroyed -> cur
            !fallback.isFinishing && !fallback.isDestroyed -> fallback
            else -> null
        }
    }

    /** Exception-safe dismissal of the active progress ui. */
    private fun safeDismissProgress(keepSpec: Boolean = false) {
        val ui = progressUi
        // progressUi is cleared before dismissing, so a throwing dismiss never leaves a stale
        // handle behind.
        progressUi = null
        // keepSpec is true only when re-hosting, so the spec survives and is re-applied to the new
        // dialog.
        if (!keepSpec) {
            progressSpec = null
            progressHost = null
        }
        if (ui == null) return
        try {
            // Dismissing a dialog whose window has already gone throws IllegalArgumentException,
            // which is expected here and ignored.
            if (ui.dialog.isShowing) ui.dialog.dismiss()
        } catch (_: IllegalArgumentException) {
        } catch (t: Throwable) {
            Log.w(TAG, "progress dismiss threw", t)
        }
    }

    /** Open the progress dialog and track the spec for re-hosting. Caller
     *  should have already called [ensureLifecycleTracker] from a
     *  user-anchored entry point. */
    private fun openProgress(
        activity: Activity,
        title: String,
        message: String,
        indeterminate: Boolean = false,
        progressDone: Long = 0L,
        progressTotal: Long = 0L,
        step: FwStep = FwStep.DOWNLOAD,
    ) {
        // Any previous dialog is closed first, so at most one progress dialog exists.
        safeDismissProgress()
        val spec = ProgressSpec(title, message, indeterminate, progressDone, progressTotal, step)
        progressSpec = spec
        // The dialog is created with the title only, and the bar and step are applied from the
        // spec right after.
        val ui = FwUpdateUi.showProgress(activity, title)
        progressUi = ui
        progressHost = activity
        applyProgressSpecToUi(ui, spec)
    }

    /** Update the currently-tracked progress spec and re-apply it to the
     *  active dialog on the main thread. */
    private fun updateProgress(transform: (ProgressSpec) -> ProgressSpec) {
        val run = Runnable {
            // Null-safe — the spec is cleared on dismissal even if a worker
            // thread's progress callback is queued behind it. Just no-op.
            val old = progressSpec ?: return@Runnable
            val new = transform(old)
            progressSpec = new
            val ui = progressUi
            if (ui != null) {
                applyProgressSpecToUi(ui, new)
            }
        }
        // Runs inline on the main thread and is otherwise posted, so spec updates stay in order
        // with other main-thread posts.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    private fun applyProgressSpecToUi(ui: FwUpdateUi.ProgressUi, spec: ProgressSpec) {
        try {
            ui.title.text = spec.title
            // Render via FwUpdateUi.render so the same bar + step-label
            // logic serves both the initial showProgress and re-hosting.
            FwUpdateUi.render(
                ui,
                done = spec.progressDone,
                total = spec.progressTotal,
                indeterminate = spec.indeterminate,
                step = spec.step,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "applyProgressSpecToUi threw — host window may be detached", t)
        }
    }

    /** Re-host the active progress dialog onto [activity] unless it is
     *  already showing there. Called from onActivityResumed. */
    internal fun rehostProgressIfNeeded(activity: Activity) {
        // A dialog is re-hosted only while an update is in flight. A DONE or IDLE flow is never
        // brought back.
        if (!isInFlight) return
        val spec = progressSpec ?: return
        val ui = progressUi
        // isShowing may throw on a detached window, which is treated as not showing.
        val dialogAlive = try { ui?.dialog?.isShowing == true } catch (_: Throwable) { false }
        // The same activity with a live dialog needs no work, and this avoids flicker on every
        // resume.
        if (progressHost === activity && dialogAlive) return  // already on this activity
        Log.i(TAG, "re-hosting progress dialog on ${activity.javaClass.simpleName} " +
            "(spec=${spec.title})")
        safeDismissProgress(keepSpec = true)
        val freshUi = FwUpdateUi.showProgress(activity, spec.title)
        progressUi = freshUi
        progressHost = activity
        applyProgressSpecToUi(freshUi, spec)
    }

    /**
     * Render a terminal dialog on a live host (the resumed activity or
     * [captured]); if none is alive or rendering throws, stash the
     * [render] lambda so it gets replayed when an activity resumes, and
     * fire a long toast with [fallbackToastMessage] so the user still
     * sees the result.
     */
    private fun showOrDeferTerminal(
        captured: Activity,
        fallbackToastMessage: String?,
        render: (Activity) -> Unit,
    ) {
        val alive = liveHostOr(captured)
        if (alive != null) {
            try {
                render(alive)
                return
            } catch (t: Throwable) {
                Log.w(TAG, "terminal render on $alive threw, deferring", t)
            }
        }
        // Only one deferred dialog is kept, and a newer terminal result replaces an older one.
        pendingTerminalDialog = render
        if (fallbackToastMessage != null) {
            // The toast uses the application context because no live activity is available.
            val appCtx = captured.applicationContext
            try {
                FwUpdateUi.toastLong(appCtx, fallbackToastMessage)
            } catch (t: Throwable) {
                Log.w(TAG, "fallback toast threw", t)
            }
        }
        Log.i(TAG, "no live host — deferring terminal dialog until next onActivityResumed")
    }

    /** Fired by the registered ActivityLifecycleCallbacks when
     *  [a] reaches the resumed state. Replays a previously-deferred
     *  terminal dialog lambda if any. Called on the UI thread. */
    internal fun drainPendingTerminalDialog(a: Activity) {
        val pending = pendingTerminalDialog ?: return
        // The field is cleared before invoking, so a render that throws is not replayed on every
        // resume.
        pendingTerminalDialog = null
        try {
            pending(a)
        } catch (t: Throwable) {
            Log.w(TAG, "deferred terminal dialog render threw on $a", t)
        }
    }
}
