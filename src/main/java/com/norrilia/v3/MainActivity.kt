/*
 * Runs the screen for a USB serial board. Connecting opens the port, then a background thread
 * checks the licence, queries the board's versions and uid, applies entitlements and finally
 * starts UsbBus's reader thread. Parser callbacks on that reader thread turn each frame into
 * spectrum, scope, trend, audio and recording output, then post drawing work to the main handler.
 * Sliders and switches store values in UsbBus and send text commands to the board; every band
 * change goes through sendBand. recorder and audioPipe are volatile because the main thread and
 * the reader thread both use them, and closing a recording synchronizes on the same writer the
 * reader writes to.
 */
package com.norrilia.v3

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.norrilia.v3.audio.AudioPipe
import com.norrilia.v3.audio.ListenMode
import com.norrilia.v3.entitlement.CheckinResponse
import com.norrilia.v3.entitlement.Entitlements
import com.norrilia.v3.fwupdate.FwUpdateManager
import com.norrilia.v3.license.LicenseCheck
import com.norrilia.v3.license.LicenseVerifyResult
import com.norrilia.v3.recording.KdEvent
import com.norrilia.v3.recording.KdLog
import com.norrilia.v3.recording.KdLogHeader
import com.norrilia.v3.recording.KdLogWriter
import com.norrilia.v3.recording.KdStats
import com.norrilia.v3.transfer.TransferManager
import com.norrilia.v3.ui.ScopeBandPass
import com.norrilia.v3.ui.TrendChartView
import com.norrilia.v3.ui.WaterfallView
import com.norrilia.v3.ui.WaveScopeView
import com.norrilia.v3.update.UpdateManager
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The app's one screen: connect to the board, watch it live, tune it, listen, record, and reach the
 * licence, entitlement, transfer, firmware and app-update flows.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Every UI update from the connect, reader, audio-setup and transfer threads is posted through
     * this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before setupTuning, which gives it to each slider for its saved value
     * and step.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var btnConnect: Button
    private lateinit var btnStream: Button
    private lateinit var btnListen: Button
    private lateinit var btnListenMode: Button
    private lateinit var btnRecord: Button
    private lateinit var licenseRowStatusText: TextView
    private lateinit var boardIdText: TextView
    private lateinit var fwUpdateCurrentVersionText: TextView
    private lateinit var paymentBannerText: TextView
    private lateinit var liveRatioText: TextView
    private lateinit var liveMaxRatioText: TextView
    private lateinit var liveKnocksText: TextView
    private lateinit var roPeak: TextView
    private lateinit var logText: TextView
    private lateinit var trendChart: TrendChartView
    private lateinit var waterfallView: WaterfallView
    private lateinit var scopeView: WaveScopeView
    private lateinit var boreEdit: EditText
    private lateinit var ks2EnableSwitch: SwitchCompat
    private lateinit var licenseDebugFailSwitch: SwitchCompat
    private lateinit var supportPanelCard: View

    private lateinit var thresholdRow: NudgeSliderController
    private lateinit var bandLowRow: NudgeSliderController
    private lateinit var bandHighRow: NudgeSliderController
    private lateinit var ks2ThresholdRow: NudgeSliderController
    /**
     * True only while auto-band moves both band rows, which turns sendBand into a no-op in
     * between.
     */
    private var applyingBand = false

    // Reader-thread state: one spectrum processor and scope filter per stream.
    private val spectrum = SpectrumProcessor()
    private val scopeFilter = ScopeBandPass()
    private val scopeFilterB = ScopeBandPass()

    /**
     * The reader thread pushes samples into this pipe. The audio thread compares it by identity
     * with its own pipe to learn that listening was stopped or restarted.
     */
    @Volatile private var audioPipe: AudioPipe? = null
    /**
     * Used only on the main thread; the audio thread holds its own reference and releases the
     * track itself.
     */
    private var audioTrack: AudioTrack? = null
    @Volatile private var listening = false
    private var listenMode = ListenMode.NATURAL

    @Volatile private var recorder: KdLogWriter? = null
    /**
     * Uptime at record start; every record timestamp is milliseconds since this value.
     */
    private var recordStartMs = 0L
    /**
     * -1 means no stats have arrived since the recording started. The first stats record only sets
     * the baseline: counts -1, then 5, then 7 write a single knock event, at the 7.
     */
    private var recordedEventCount = -1L

    private var wordmarkTaps = 0
    /**
     * Starts more than one window in the past, so the very first tap always opens a new counting
     * window.
     */
    private var firstWordmarkTapMs = -SupportPanel.UNLOCK_TAP_WINDOW_MS - 1

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            // Devices with another vendor id are ignored, and so is an intent with no device,
            // since its vendor id is null.
            if (device?.vendorId != BOARD_VID) return
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    // Once permission is granted, connect runs again; this time the permission
                    // check passes.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connect()
                    else toast(getString(R.string.connect_toast_permission_denied))
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // A bootloader device is connected at once, so openPort hands its port to the
                    // firmware flow.
                    if (device.productId == PID_BOOTLOADER) {
                        connect()
                    } else {
                        // An app-mode board is reported to FwUpdateManager, and is connected only
                        // when no port is already open.
                        FwUpdateManager.onAppAttached(this@MainActivity)
                        if (UsbBus.port == null) connect()
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val current = UsbBus.port?.driver?.device
                    // Disconnects when no device is known or when the detached device's name
                    // matches the open one; any other device detaching is ignored.
                    if (current == null || current.deviceName == device.deviceName) onConnectionLost()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before setupTuning, whose sliders read their saved values from these
        // preferences.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        btnConnect = findViewById(R.id.btnConnect)
        btnStream = findViewById(R.id.btnStream)
        btnListen = findViewById(R.id.btnListen)
        btnListenMode = findViewById(R.id.btnListenMode)
        btnRecord = findViewById(R.id.btnRecord)
        licenseRowStatusText = findViewById(R.id.licenseRowStatusText)
        boardIdText = findViewById(R.id.boardIdText)
        fwUpdateCurrentVersionText = findViewById(R.id.fwUpdateCurrentVersionText)
        paymentBannerText = findViewById(R.id.paymentBannerText)
        liveRatioText = findViewById(R.id.liveRatioText)
        liveMaxRatioText = findViewById(R.id.liveMaxRatioText)
        liveKnocksText = findViewById(R.id.liveKnocksText)
        roPeak = findViewById(R.id.roPeak)
        logText = findViewById(R.id.logText)
        trendChart = findViewById(R.id.trendChart)
        waterfallView = findViewById(R.id.waterfallView)
        scopeView = findViewById(R.id.scopeView)
        boreEdit = findViewById(R.id.boreEdit)
        ks2EnableSwitch = findViewById(R.id.ks2EnableSwitch)
        licenseDebugFailSwitch = findViewById(R.id.licenseDebugFailSwitch)
        supportPanelCard = findViewById(R.id.supportPanelCard)

        btnConnect.setOnClickListener { if (UsbBus.port == null) connect() else disconnect() }
        btnStream.setOnClickListener { toggleStream() }
        btnListen.setOnClickListener { if (listening) stopListening() else startListening() }
        btnListenMode.setOnClickListener { toggleListenMode() }
        btnRecord.setOnClickListener { if (recorder == null) startRecording() else stopRecording() }
        findViewById<View>(R.id.btnRecordings).setOnClickListener { showRecordings() }
        findViewById<View>(R.id.btnSellDevice).setOnClickListener { sellDevice() }
        findViewById<View>(R.id.btnClaimDevice).setOnClickListener { claimDevice() }
        findViewById<View>(R.id.btnCheckFwUpdate).setOnClickListener {
            // Firmware actions need an open port whose licence check has finished; otherwise
            // boardChecked shows a toast.
            if (boardChecked()) FwUpdateManager.checkOnDemand(this)
        }
        findViewById<View>(R.id.btnLocalFwUpdate).setOnClickListener {
            if (!boardChecked()) return@setOnClickListener
            // The chosen file comes back in onActivityResult under REQUEST_LOCAL_FW.
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                REQUEST_LOCAL_FW,
            )
        }
        findViewById<View>(R.id.btnCheckForUpdates).setOnClickListener {
            if (UpdateManager.hasVerifiedApkReady()) UpdateManager.launchInstallForReadyApk(this)
            else UpdateManager.checkManual(this)
        }
        findViewById<TextView>(R.id.updateCurrentVersionText).text = BuildConfig.VERSION_NAME
        findViewById<View>(R.id.wordmarkText).setOnClickListener { onWordmarkTap() }
        findViewById<View>(R.id.btnHideSupportTools).setOnClickListener {
            // Locks the panel, then refreshes it so the card is hidden.
            SupportPanel.lock(this)
            toast(getString(R.string.support_panel_hide_toast))
            refreshSupportPanel()
        }

        setupTuning()
        // Assigning the parser callbacks replaces those of any earlier instance, so this activity
        // takes over the stream output.
        attachStreamCallbacks()
        UsbBus.setLogListener { line -> mainHandler.post { appendLog(line) } }
        // Replays lines logged before this instance existed; lines that come later arrive through
        // the listener, posted to the main thread.
        UsbBus.snapshotLog().forEach { appendLog(it) }
        Entitlements.setBannerListener { banner -> mainHandler.post { showBanner(banner) } }
        // The current banner is shown directly; later changes come through the posted listener.
        showBanner(Entitlements.banner())

        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(usbReceiver, filter)

        // The first UI state comes from UsbBus, which may still hold an open port.
        refreshConnectionUi()
        UpdateManager.checkOnStart(this)
    }

    override fun onResume() {
        super.onResume()
        // Resumes an app install that was waiting on the unknown-sources prompt.
        UpdateManager.resumeAfterUnknownSourcesPrompt(this)
    }

    override fun onDestroy() {
        // Undoes the receiver and listeners set in onCreate, then stops audio and closes any
        // recording file.
        unregisterReceiver(usbReceiver)
        UsbBus.setLogListener(null)
        Entitlements.setBannerListener(null)
        if (listening) stopListening()
        stopRecording()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful local-firmware pick that carries a URI starts an update.
        if (requestCode == REQUEST_LOCAL_FW && resultCode == RESULT_OK && uri != null) {
            FwUpdateManager.startFromLocalUri(this, uri)
        }
    }

    // ── Connect, licence, check-in ──────────────────────────────────────────

    private fun connect() {
        val mgr = getSystemService(Context.USB_SERVICE) as UsbManager
        // Picks the first driver whose device has the board's vendor id.
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(mgr)
            .firstOrNull { it.device.vendorId == BOARD_VID }
        if (driver == null) {
            toast(getString(R.string.connect_toast_no_board))
            return
        }
        val device = driver.device
        if (!mgr.hasPermission(device)) {
            // The permission reply comes back as ACTION_USB_PERMISSION to usbReceiver, which calls
            // connect again.
            val pi = PendingIntent.getBroadcast(
                this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE,
            )
            mgr.requestPermission(device, pi)
            toast(getString(R.string.connect_status_permission_required))
            return
        }
        // A null port means openPort has already shown a toast.
        val port = openPort(mgr, driver) ?: return
        // A bootloader port goes straight to the firmware flow, with no licence check and no
        // reader thread.
        if (device.productId == PID_BOOTLOADER) {
            FwUpdateManager.onBootloaderAttached(this, port)
            return
        }
        // The button stays disabled until the posted block below calls refreshConnectionUi.
        btnConnect.text = getString(R.string.connect_action_connecting)
        btnConnect.isEnabled = false
        // While the gate is Unknown, boardChecked refuses the firmware actions.
        UsbBus.licenseGate = UsbBus.LicenseGateState.Unknown
        // The switch is read on the main thread before the worker starts.
        val debugCorrupt = licenseDebugFailSwitch.isChecked
        // The worker runs the licence check, version and hardware queries, the uid command and
        // reply, and only then starts the reader thread.
        thread(name = "knock-connect", isDaemon = true) {
            val license = LicenseCheck.verifyOnConnect(debugCorrupt)
            UsbBus.licenseGate = when (license) {
                is LicenseVerifyResult.Verified -> UsbBus.LicenseGateState.Verified
                is LicenseVerifyResult.Unlicensed -> UsbBus.LicenseGateState.Unlicensed
                is LicenseVerifyResult.Unavailable -> UsbBus.LicenseGateState.Unavailable
            }
            FwUpdateManager.queryBoardVersionSync(this)
            FwUpdateManager.queryBoardHwCompatSync()
            UsbBus.drainPortSync(40)
            val uid = if (UsbBus.writeCommandSync("uid")) {
                // A reply of "uid=A1B2 " gives "A1B2". A line without "uid=", an empty value or no
                // line within 800 ms gives null.
                UsbBus.readLineSync(800)?.substringAfter("uid=", "")?.trim()?.takeIf { it.isNotEmpty() }
            } else null
            if (uid != null) {
                // Replaces the cache with the uid alone; transferUid reads it from here.
                UsbBus.settingsCache = mapOf("uid" to uid)
                Entitlements.onBoardUid(this, uid)
                Entitlements.applyCheckin(this, uid, CheckinResponse.checkin(uid))
            }
            // A read error logs the reason and runs onConnectionLost on the main thread.
            UsbBus.startReaderThread { reason ->
                UsbBus.log("read error: $reason")
                mainHandler.post { onConnectionLost() }
            }
            mainHandler.post {
                licenseRowStatusText.text = when (license) {
                    is LicenseVerifyResult.Verified -> getString(R.string.license_row_verified)
                    is LicenseVerifyResult.Unlicensed -> getString(R.string.license_row_unlicensed, license.reason)
                    is LicenseVerifyResult.Unavailable -> getString(R.string.license_row_unavailable, license.reason)
                }
                boardIdText.text = if (uid != null) getString(R.string.board_id_known, uid)
                    else getString(R.string.board_id_unknown)
                // The board starts from its own saved settings; the rows on screen are sent to it.
                thresholdRow.value = thresholdRow.value
                ks2ThresholdRow.value = ks2ThresholdRow.value
                // Both band edges go out as a single set-band command.
                sendBand()
                refreshConnectionUi()
                // Ownership and the support panel are refreshed after Entitlements has received
                // the uid.
                refreshOwnership()
                refreshSupportPanel()
            }
        }
    }

    /** Opens and configures the board's port, and publishes it on [UsbBus]. */
    private fun openPort(mgr: UsbManager, driver: UsbSerialDriver): UsbSerialPort? {
        val conn = mgr.openDevice(driver.device)
        if (conn == null) {
            toast(getString(R.string.connect_toast_open_failed))
            return null
        }
        return try {
            // first() throws when the driver has no ports; the catch below closes the connection.
            val port = driver.ports.first()
            port.open(conn)
            // The serial line is set to 115200 baud, 8 data bits, 1 stop bit and no parity.
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Leftover buffered bytes are cleared before the new port is published on UsbBus.
            UsbBus.clearPendingBytes()
            UsbBus.connection = conn
            UsbBus.port = port
            port
        } catch (t: Throwable) {
            // The connection is closed on any failure, and errors from closing are ignored.
            try { conn.close() } catch (_: Throwable) {}
            toast(getString(R.string.connect_toast_open_failed))
            null
        }
    }

    /** True when a board is connected and its licence has been checked; else says to connect. */
    private fun boardChecked(): Boolean {
        if (UsbBus.port != null && UsbBus.licenseGate != UsbBus.LicenseGateState.Unknown) return true
        toast(getString(R.string.connect_toast_no_board))
        return false
    }

    private fun disconnect() {
        // Audio and recording stop first, then stop-stream is sent while the port is still open,
        // then the reader stops. The fields are cleared before the port and connection are closed.
        if (listening) stopListening()
        stopRecording()
        if (UsbBus.streamingActive) UsbBus.writeCommandSync("stop-stream")
        UsbBus.stopReaderThread()
        UsbBus.streamingActive = false
        val port = UsbBus.port
        val conn = UsbBus.connection
        UsbBus.port = null
        UsbBus.connection = null
        try { port?.close() } catch (_: Throwable) {}
        try { conn?.close() } catch (_: Throwable) {}
        refreshConnectionUi()
    }

    private fun onConnectionLost() {
        // When no port is open, only the UI is refreshed.
        if (UsbBus.port == null) { refreshConnectionUi(); return }
        // Read before disconnect clears the port.
        val bootloader = UsbBus.port?.driver?.device?.productId == PID_BOOTLOADER
        disconnect()
        // There is no replug toast when the lost port was the bootloader or a firmware update is
        // in flight.
        if (!bootloader && !FwUpdateManager.isInFlight) toast(getString(R.string.connection_lost_replug))
    }

    private fun refreshConnectionUi() {
        val connected = UsbBus.port != null
        // Re-enables the button that connect disabled while connecting.
        btnConnect.isEnabled = true
        btnConnect.text = getString(if (connected) R.string.action_disconnect else R.string.action_connect)
        btnStream.text = getString(
            if (UsbBus.streamingActive) R.string.action_stop_stream else R.string.action_start_stream
        )
        btnRecord.text = getString(if (recorder != null) R.string.action_stop_log else R.string.action_start_log)
        // Shows the live board version, then the cached one, then an empty string.
        fwUpdateCurrentVersionText.text = FwUpdateManager.lastKnownBoardVersion()
            ?: FwUpdateManager.getCachedBoardVersion(this) ?: ""
        waterfallView.setConnected(connected)
        scopeView.connected = connected
        scopeView.channelBActive = UsbBus.ks2Enabled
    }

    private fun showBanner(banner: Entitlements.Banner) {
        paymentBannerText.text = banner.text
        paymentBannerText.visibility = if (banner.visible()) View.VISIBLE else View.GONE
        refreshOwnership()
        refreshSupportPanel()
    }

    private fun refreshOwnership() {
        // A null status shows dashes for owner and balance and "warranty unknown".
        val status = Entitlements.cachedStatus(this, Entitlements.currentBoardUid())
        findViewById<TextView>(R.id.ownershipOwnerText).text =
            getString(R.string.ownership_owner_row, status?.ownerName ?: "—")
        findViewById<TextView>(R.id.ownershipWarrantyText).text = getString(
            when {
                status == null -> R.string.ownership_warranty_unknown
                status.inWarranty -> R.string.ownership_warranty_in
                else -> R.string.ownership_warranty_out
            }
        )
        val balance = status?.payment?.balanceToman
        findViewById<TextView>(R.id.ownershipBalanceText).text =
            getString(R.string.ownership_balance_row, balance?.toString() ?: "—")
    }

    // ── Live stream ─────────────────────────────────────────────────────────

    private fun toggleStream() {
        if (UsbBus.port == null) {
            toast(getString(R.string.connect_toast_no_board))
            return
        }
        // The flag is flipped before the command is sent, and the command follows the new value.
        UsbBus.streamingActive = !UsbBus.streamingActive
        UsbBus.fireCommand(if (UsbBus.streamingActive) "start-stream" else "stop-stream")
        // Stopping the stream also stops listening, because no more frames will feed the audio
        // pipe.
        if (!UsbBus.streamingActive && listening) stopListening()
        refreshConnectionUi()
    }

    private fun attachStreamCallbacks() {
        val parser = UsbBus.parser
        parser.on01Samples = { samples, tUs, seq -> onRawFrame(samples, tUs, seq) }
        parser.on02Stats = { stats, _ -> onStats(stats) }
        // Channel-2 samples are filtered on the reader thread into a new array, and only the
        // drawing is posted to the main thread.
        parser.onKs2RawSamples = { samples, _, _ ->
            val filtered = ShortArray(samples.size)
            scopeFilterB.process(samples, filtered, samples.size, UsbBus.parser.peekSampleRateHz())
            mainHandler.post {
                scopeView.pushSamplesB(filtered)
                scopeView.invalidate()
            }
        }
    }

    /** Reader thread: one raw 0x01 frame. */
    private fun onRawFrame(samples: ShortArray, tUs: Long, seq: Int) {
        val rate = UsbBus.parser.peekSampleRateHz()
        val lo = UsbBus.bandLowHz.toDouble()
        val hi = UsbBus.bandHighHz.toDouble()
        // The band is set on every frame, so a slider change takes effect at the next frame.
        spectrum.setBand(lo, hi)
        val result = spectrum.process(samples)
        val side = SideBandAnalyzer.compute(result.db, lo, hi)
        val filtered = ShortArray(samples.size)
        scopeFilter.process(samples, filtered, samples.size, rate)
        if (listening) {
            // The timestamp goes in as milliseconds: a tUs of 1500000 becomes 1500.
            audioPipe?.pushInt16Sequenced(samples, 0, samples.size, rate, seq.toLong(), tUs / 1000)
        }
        recorder?.let { w ->
            synchronized(w) {
                // If stopRecording ran between reading the field and taking the lock, the field is
                // now null and nothing is written to the closed writer.
                if (recorder !== w) return@synchronized
                val t = SystemClock.uptimeMillis() - recordStartMs
                // Each dB bin is quantised to one byte by KdLog.quant. The spectrum and the raw
                // samples share one timestamp on channel 1.
                val quant = ByteArray(result.db.size) { KdLog.quant(result.db[it]).toByte() }
                w.writeSpectrum(t, 1, quant)
                w.writeRaw(t, 1, samples, samples.size)
            }
        }
        // A fresh array is built for the main thread.
        val db = DoubleArray(result.db.size) { result.db[it].toDouble() }
        mainHandler.post {
            waterfallView.setSpectrum(db, side.sidePeakDb, lo, hi, rate.toDouble())
            scopeView.pushSamples(filtered)
            scopeView.invalidate()
        }
    }

    /** Reader thread: one 0x02 summary. */
    private fun onStats(st: FrameParser.Stats) {
        // The channel-2 ratio is NaN while that channel is disabled.
        val ks2 = if (UsbBus.ks2Enabled) UsbBus.parser.peekKs2PeakRatio() else Float.NaN
        // The trend chart draws from TrendBuffer, so pushing here and invalidating below is what
        // moves the chart.
        TrendBuffer.push(st.ratio, st.peakRatio, ks2)
        recorder?.let { w -> synchronized(w) {
            if (recorder !== w) return@synchronized
            val t = SystemClock.uptimeMillis() - recordStartMs
            w.writeStats(KdStats(t, 1, st.ratio, st.peakRatio, st.peakDb, st.peakFreqHz, st.eventCount,
                st.knockFlag, st.sampleRateHz, st.vpp, st.clipping))
            // Writes one knock event whenever the board's count rises, even if it rises by more
            // than one between summaries.
            if (recordedEventCount >= 0 && st.eventCount > recordedEventCount) {
                w.writeEvent(KdEvent(t, 1, KdLog.EVENT_KNOCK, st.peakFreqHz, st.ratio, st.peakRatio))
            }
            recordedEventCount = st.eventCount
        } }
        mainHandler.post {
            // Locale.US keeps a decimal point whatever the device locale is.
            liveRatioText.text = String.format(Locale.US, "%.2f", st.ratio)
            liveMaxRatioText.text = String.format(Locale.US, "%.2f", st.peakRatio)
            liveKnocksText.text = st.eventCount.toString()
            roPeak.text = String.format(Locale.US, "%.0f Hz  %.1f dB", st.peakFreqHz, st.peakDb)
            trendChart.invalidate()
        }
    }

    private fun appendLog(line: String) {
        // Keeps the newest lines. On the first append, "" + "\n" + "a" trims to "a", so there is
        // no empty first line.
        val lines = (logText.text.toString() + "\n" + line).trim().lines()
        logText.text = lines.takeLast(MAX_LOG_LINES).joinToString("\n")
    }

    // ── Tuning ──────────────────────────────────────────────────────────────

    private fun setupTuning() {
        // Threshold row: range 1 to 20, default 3, step 0.05, saved under "threshold_value" and
        // "threshold_step". A change to 3.5 sends "set-threshold 3.50".
        thresholdRow = slider(R.id.sliderThreshold, R.string.label_threshold, 1.0, 20.0, 3.0, 0.05,
            "threshold", "%.2f") { v ->
            UsbBus.knockThresholdRatio = v.toFloat()
            UsbBus.fireCommand(String.format(Locale.US, "set-threshold %.2f", v))
            trendChart.invalidate()
        }
        // Each band row stores its edge in UsbBus and sends the full band through sendBand.
        bandLowRow = slider(R.id.sliderBandLow, R.string.label_band_low, 1000.0, 20000.0,
            UsbBus.DEFAULT_BAND_LOW_HZ.toDouble(), 10.0, "band_low", "%.0f") { v ->
            UsbBus.bandLowHz = v.toInt()
            sendBand()
        }
        bandHighRow = slider(R.id.sliderBandHigh, R.string.label_band_high, 1000.0, 20000.0,
            UsbBus.DEFAULT_BAND_HIGH_HZ.toDouble(), 10.0, "band_high", "%.0f") { v ->
            UsbBus.bandHighHz = v.toInt()
            sendBand()
        }
        ks2ThresholdRow = slider(R.id.sliderKs2Threshold, R.string.label_threshold, 1.0, 20.0, 3.0, 0.05,
            "ks2_threshold", "%.2f") { v ->
            UsbBus.knockThresholdRatioKs2 = v.toFloat()
            // A change to 4.5 sends "set-ch-threshold 2 4.50".
            UsbBus.fireCommand(String.format(Locale.US, "set-ch-threshold 2 %.2f", v))
            trendChart.invalidate()
        }

        boreEdit.setText(String.format(Locale.US, "%.0f", UsbBus.boreMm))
        findViewById<View>(R.id.btnBandAuto).setOnClickListener {
            // Text that does not parse counts as 0. The band is computed from the parsed value,
            // while the stored bore is raised to at least MIN_BORE_MM.
            val bore = boreEdit.text.toString().toFloatOrNull() ?: 0f
            val (lo, hi) = UsbBus.computeBandFromBore(bore)
            UsbBus.boreMm = bore.coerceAtLeast(UsbBus.MIN_BORE_MM)
            UsbBus.bandAutoMode = true
            // Both rows move first and the band goes to the board once, as one command.
            applyingBand = true
            bandLowRow.value = lo.toDouble()
            bandHighRow.value = hi.toDouble()
            applyingBand = false
            sendBand()
        }

        ks2EnableSwitch.isChecked = UsbBus.ks2Enabled
        // When channel 2 is not entitled, turning it on is reverted. The listener's re-entrant
        // call with false then returns at the equality check if UsbBus.ks2Enabled is already
        // false.
        ks2EnableSwitch.setOnCheckedChangeListener { sw, checked ->
            if (checked && !Entitlements.isAllowed(Entitlements.KS2)) {
                sw.isChecked = false
                toast(getString(R.string.entitlement_blocked_toast))
                return@setOnCheckedChangeListener
            }
            // No command is sent when the switch already matches UsbBus.
            if (checked == UsbBus.ks2Enabled) return@setOnCheckedChangeListener
            UsbBus.ks2Enabled = checked
            UsbBus.fireCommand("set-channel-enabled 2 ${if (checked) 1 else 0}")
            scopeView.channelBActive = checked
            trendChart.invalidate()
        }

        trendChart.listener = object : TrendChartView.Listener {
            override fun onThresholdChanged(newThreshold: Float, isDragging: Boolean) {
                // While dragging, only the live threshold and the chart change. Release assigns
                // thresholdRow.value, the same path the slider itself uses.
                if (isDragging) {
                    UsbBus.knockThresholdRatio = newThreshold
                    trendChart.invalidate()
                } else {
                    thresholdRow.value = newThreshold.toDouble()
                }
            }
        }

        // Asks the board to save its current settings.
        findViewById<View>(R.id.btnSaveSettings).setOnClickListener { UsbBus.fireCommand("save-settings") }
    }

    private fun sendBand() {
        if (applyingBand) return
        // Sends a line such as "set-band 4500 7500" and moves the band marks on the waterfall;
        // while listening, the audio mode is retuned to the new band.
        UsbBus.fireCommand("set-band ${UsbBus.bandLowHz} ${UsbBus.bandHighHz}")
        waterfallView.setBand(UsbBus.bandLowHz.toDouble(), UsbBus.bandHighHz.toDouble())
        if (listening) applyListenMode()
    }

    private fun slider(
        rootId: Int, labelRes: Int, min: Double, max: Double, initial: Double, step: Double,
        key: String, format: String, onChange: (Double) -> Unit,
    ): NudgeSliderController {
        // Offers three nudge sizes; a band step of 10 gives 10, 100 and 1000.
        val steps = listOf(step, step * 10, step * 100)
        // Seek positions 0 to 1000 map linearly onto the range, so seek 500 on a 1000–20000 row is
        // 10500; the reverse map truncates. formatStep prints 10.0 as "±10" and 0.05 as "±0.05".
        return NudgeSliderController(
            findViewById(rootId), getString(labelRes), min, max, initial, steps,
            seekToValue = { min + it / 1000.0 * (max - min) },
            valueToSeek = { ((it - min) / (max - min) * 1000.0).toInt() },
            formatValue = { String.format(Locale.US, format, it) },
            formatStep = { String.format(Locale.US, "±%s", it.toBigDecimal().stripTrailingZeros().toPlainString()) },
            prefs = prefs, valuePrefKey = "${key}_value", stepPrefKey = "${key}_step",
            onValueChanged = onChange,
        )
    }

    // ── Listen ──────────────────────────────────────────────────────────────

    private fun startListening() {
        // Listening needs an active stream, since the pipe is fed only from raw frames.
        if (!UsbBus.streamingActive) {
            toast(getString(R.string.listen_streaming_required))
            return
        }
        val rate = UsbBus.parser.peekSampleRateHz()
        // The pipe holds twice the sample rate. The track buffer is at least 4096 floats × 4 bytes
        // = 16384 bytes.
        val pipe = AudioPipe(rate * 2)
        val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(minBuf, 4096 * 4))
            .build()
        // The pipe and track are published and tuned before listening becomes true, so the reader
        // only pushes into a ready pipe.
        audioPipe = pipe
        audioTrack = track
        applyListenMode()
        pipe.fadeIn()
        track.play()
        listening = true
        btnListen.isSelected = true
        // Reads up to 1024 floats at a time and sleeps 5 ms when the pipe is empty. It exits once
        // this pipe has been replaced or cleared and its fade-out has finished, then stops and
        // releases its own track.
        thread(name = "knock-audio", isDaemon = true) {
            val buf = FloatArray(1024)
            val bytes = ByteBuffer.allocateDirect(buf.size * 4).order(ByteOrder.nativeOrder())
            while (audioPipe === pipe || !pipe.isFadedOut) {
                if (pipe.read(buf, 0, buf.size) <= 0) { SystemClock.sleep(5); continue }
                bytes.clear()
                bytes.asFloatBuffer().put(buf)
                track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING)
            }
            try { track.stop() } catch (_: Throwable) {}
            track.release()
        }
    }

    private fun stopListening() {
        // The audio thread keeps draining the faded pipe after this, then releases the track.
        audioPipe?.fadeOut()
        listening = false
        btnListen.isSelected = false
        audioPipe = null
        audioTrack = null
    }

    private fun toggleListenMode() {
        // Swaps between the two modes; applyListenMode does nothing while not listening.
        listenMode = if (listenMode == ListenMode.NATURAL) ListenMode.KNOCK_FOCUS else ListenMode.NATURAL
        btnListenMode.isSelected = listenMode == ListenMode.KNOCK_FOCUS
        applyListenMode()
    }

    private fun applyListenMode() {
        audioPipe?.setListeningMode(listenMode, UsbBus.bandLowHz.toFloat(), UsbBus.bandHighHz.toFloat(),
            UsbBus.parser.peekSampleRateHz())
    }

    // ── Record and replay ───────────────────────────────────────────────────

    private fun recordingsDir() = File(filesDir, "recordings")

    private fun startRecording() {
        // Recording is refused without the RECORDING entitlement.
        if (!Entitlements.isAllowed(Entitlements.RECORDING)) {
            toast(getString(R.string.entitlement_blocked_toast))
            return
        }
        val dir = recordingsDir().apply { mkdirs() }
        // A yyyyMMdd-HHmmss stamp, so file names sort by start time.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val rate = UsbBus.parser.peekSampleRateHz()
        // The counts start at zero. spectrumHz uses integer division, so any fraction is dropped.
        val header = KdLogHeader(
            formatVer = KdLog.FORMAT_VER, durationMs = 0, recordCount = 0, eventCount = 0,
            startUnixMs = System.currentTimeMillis(), startBoardMs = 0, sampleRateHz = rate, channelMask = 1,
            binCount = KdLog.BIN_COUNT, fftSize = KdLog.FFT_SIZE, spectrumHz = rate / KdLog.FFT_SIZE,
            magFormat = KdLog.MAG_FORMAT_LOG8, dbFloor = KdLog.DB_FLOOR, dbCeil = KdLog.DB_CEIL,
            serial = Entitlements.currentBoardUid() ?: "",
            fwVersion = FwUpdateManager.lastKnownBoardVersion() ?: "",
            thresholdRatio = UsbBus.knockThresholdRatio,
            bandLowHz = UsbBus.bandLowHz.toFloat(), bandHighHz = UsbBus.bandHighHz.toFloat(),
        )
        // The start time and event baseline are set before the volatile recorder is published, so
        // the reader's first write sees them.
        recordStartMs = SystemClock.uptimeMillis()
        recordedEventCount = -1L
        recorder = KdLogWriter(File(dir, "knock-$stamp.kdlog"), header)
        refreshConnectionUi()
    }

    private fun stopRecording() {
        val w = recorder ?: return
        // The reader thread may be inside a write; closing under the writer's monitor waits for it.
        synchronized(w) {
            // Cleared inside the lock, so a reader waiting on it sees null and skips. A failed
            // close shows a toast.
            recorder = null
            try { w.close() } catch (e: IOException) { toast(getString(R.string.settings_save_failed)) }
        }
        refreshConnectionUi()
    }

    private fun showRecordings() {
        // Sorted newest first by name. A missing folder gives an empty list and a toast.
        val files = recordingsDir().listFiles { f -> f.name.endsWith(".kdlog") }?.sortedDescending().orEmpty()
        if (files.isEmpty()) {
            toast(getString(R.string.logview_empty))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.logview_title)
            .setItems(files.map { it.name }.toTypedArray()) { _, which ->
                // Replay fills the same trend buffer, so the live stream stops first.
                if (UsbBus.streamingActive) toggleStream()
                startActivity(Intent(this, ReplayActivity::class.java)
                    .putExtra(ReplayActivity.EXTRA_PATH, files[which].absolutePath))
            }
            .show()
    }

    // ── Board transfer ──────────────────────────────────────────────────────

    private fun transferUid(): String? {
        // Needs an open port, the uid cached by connect, and the TRANSFER entitlement.
        val uid = UsbBus.settingsCache?.get("uid")
        if (UsbBus.port == null || uid == null) {
            toast(getString(R.string.transfer_need_board))
            return null
        }
        if (!Entitlements.isAllowed(Entitlements.TRANSFER)) {
            toast(getString(R.string.entitlement_blocked_toast))
            return null
        }
        return uid
    }

    /** Runs a transfer call off the main thread; an error shows the server's detail. */
    private fun <T> transferCall(call: () -> TransferManager.Result<T>, onSuccess: (T) -> Unit) {
        // Every outcome is handled on the main thread: success runs onSuccess, and an error toasts
        // its detail.
        thread(name = "transfer-call", isDaemon = true) {
            val r = call()
            mainHandler.post {
                when (r) {
                    is TransferManager.Result.Success -> onSuccess(r.value)
                    is TransferManager.Result.Error -> toast(r.detail)
                }
            }
        }
    }

    private fun sellDevice() {
        val uid = transferUid() ?: return
        // Confirming starts the transfer, then shows its code in a dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.transfer_sell_confirm_title)
            .setMessage(R.string.transfer_sell_confirm_message)
            .setPositiveButton(R.string.transfer_sell_confirm_action) { _, _ ->
                transferCall({ TransferManager.initiate(uid) }) { showTransferCode(uid, it) }
            }
            .setNegativeButton(R.string.logview_delete_cancel, null)
            .show()
    }

    private fun showTransferCode(uid: String, data: TransferManager.InitiateData) {
        val view = layoutInflater.inflate(R.layout.dialog_transfer_code, null)
        view.findViewById<TextView>(R.id.transferCodeText).text = data.code
        view.findViewById<TextView>(R.id.transferCodeExpiryText).text =
            data.expiresAt ?: getString(R.string.transfer_code_expiry_unknown)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.transfer_code_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // The dialog is dismissed only after a successful cancel; an error leaves it open.
        view.findViewById<View>(R.id.btnCancelTransfer).setOnClickListener {
            transferCall({ TransferManager.cancel(uid, data.transferId) }) {
                dialog.dismiss()
                toast(getString(R.string.transfer_cancelled))
            }
        }
    }

    private fun claimDevice() {
        val uid = transferUid() ?: return
        val view = layoutInflater.inflate(R.layout.dialog_transfer_claim, null)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.transfer_claim_title)
            .setView(view)
            .setPositiveButton(R.string.transfer_claim_action, null)
            .setNegativeButton(R.string.logview_delete_cancel, null)
            .show()
        // Replacing the positive button's listener after show stops the automatic dismiss, so the
        // dialog stays open until the claim succeeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // All three fields are trimmed and required, and are passed as code, name and phone.
            val fields = listOf(R.id.transferClaimCode, R.id.transferClaimName, R.id.transferClaimPhone)
                .map { view.findViewById<EditText>(it).text.toString().trim() }
            if (fields.any { it.isEmpty() }) {
                toast(getString(R.string.transfer_claim_field_required))
                return@setOnClickListener
            }
            transferCall({ TransferManager.redeem(uid, fields[0], fields[1], fields[2]) }) {
                dialog.dismiss()
                toast(getString(R.string.transfer_claim_success))
            }
        }
    }

    // ── Support panel ───────────────────────────────────────────────────────

    private fun onWordmarkTap() {
        val now = SystemClock.uptimeMillis()
        // The taps count while they stay within the window from the first one.
        if (now - firstWordmarkTapMs > SupportPanel.UNLOCK_TAP_WINDOW_MS) {
            firstWordmarkTapMs = now
            wordmarkTaps = 0
        }
        // Once the count reaches the countdown threshold, each tap shows how many taps remain;
        // reaching the required count unlocks the panel or reports it already unlocked.
        wordmarkTaps++
        if (wordmarkTaps >= SupportPanel.UNLOCK_TAPS_REQUIRED) {
            // Reset so that further taps start a new count.
            wordmarkTaps = 0
            if (SupportPanel.isUnlocked(this)) {
                toast(getString(R.string.support_panel_already_unlocked))
            } else {
                SupportPanel.unlock(this)
                toast(getString(R.string.support_panel_unlocked_toast))
            }
            refreshSupportPanel()
        } else if (wordmarkTaps >= SupportPanel.UNLOCK_TAP_COUNTDOWN_THRESHOLD) {
            toast(getString(R.string.support_panel_tap_countdown, SupportPanel.UNLOCK_TAPS_REQUIRED - wordmarkTaps))
        }
    }

    private fun refreshSupportPanel() {
        // The card shows only when the panel is unlocked and the SUPPORT entitlement allows it.
        val shown = SupportPanel.isUnlocked(this) && Entitlements.isAllowed(Entitlements.SUPPORT)
        supportPanelCard.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        const val BOARD_VID = 0xCAFE
        const val PID_BOOTLOADER = 0x4001
        // The permission PendingIntent is sent with this action, and usbReceiver filters on it.
        const val ACTION_USB_PERMISSION = "com.norrilia.v3.USB_PERMISSION"
        private const val PREFS_NAME = "norrilia_v3_settings"
        // Matched in onActivityResult to recognise the local firmware pick.
        private const val REQUEST_LOCAL_FW = 41
        // The on-screen log keeps this many newest lines.
        private const val MAX_LOG_LINES = 40
    }
}
