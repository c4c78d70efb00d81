package com.norrilia.v3.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.norrilia.v3.R
import com.norrilia.v3.UsbBus
import com.norrilia.v3.fwupdate.FwUpdateManager
import java.util.Locale

object RemoteBus : RemoteClient.Listener {

    // ---- Observable state ----

    enum class Role { NONE, SHARING, WATCHING }

    @Volatile var role: Role = Role.NONE
        private set
    @Volatile var code: String = ""
        private set
    @Volatile var statusText: String = ""
        private set
    @Volatile var peerConnected: Boolean = false
        private set
    @Volatile var peerInfo: String = ""
        private set

    /** App-context for the keep-alive foreground service hook. */
    @Volatile private var appContext: Context? = null
    fun attach(ctx: Context) { if (appContext == null) appContext = ctx.applicationContext }
    private fun startKeepAlive() { appContext?.let { RemoteSessionService.start(it) } }
    private fun stopKeepAlive()  { appContext?.let { RemoteSessionService.stop(it) } }

    // ---- Link-quality telemetry. ----
    @Volatile var rttMs: Long = -1; private set          // -1 = no sample yet
    @Volatile var missedBeats: Int = 0; private set
    @Volatile var throughputKBps: Double = 0.0; private set
    @Volatile var lastFrameAtMs: Long = 0; private set   // 0 = no frame ever
    @Volatile private var bytesTransferred = 0L
    private var lastRateBytes = 0L
    private var lastRateNanos = 0L

    fun qualityLabel(): String {
        if (role == Role.NONE || !peerConnected) return ""
        return when {
            missedBeats >= 2 -> "Weak"
            rttMs < 0        -> "…"
            rttMs < 80       -> "Excellent"
            rttMs < 200      -> "Good"
            rttMs < 500      -> "Fair"
            else             -> "Poor"
        }
    }

    /** Signal-bar count 0..4 for the signal icon (0 = none/dim). */
    fun qualityBars(): Int {
        if (role == Role.NONE || !peerConnected || rttMs < 0) return 0
        if (missedBeats >= 2) return 1
        return when {
            rttMs < 80  -> 4
            rttMs < 200 -> 3
            rttMs < 500 -> 2
            else        -> 1
        }
    }

    /** Theme color for the icon: green good, amber fair, red poor/weak. */
    fun qualityColorRes(): Int {
        if (role == Role.NONE || !peerConnected || rttMs < 0) return R.color.text_muted
        return when {
            missedBeats >= 2 -> R.color.danger
            rttMs < 200      -> R.color.success
            rttMs < 500      -> R.color.warning
            else             -> R.color.danger
        }
    }

    private fun resetQuality() {
        rttMs = -1; missedBeats = 0; throughputKBps = 0.0
        bytesTransferred = 0; lastRateBytes = 0; lastRateNanos = System.nanoTime()
    }

    private fun sampleThroughput() {
        val now = System.nanoTime()
        val dt = now - lastRateNanos
        if (dt > 0) {
            val db = bytesTransferred - lastRateBytes
            throughputKBps = db / 1024.0 / (dt / 1e9)
        }
        lastRateBytes = bytesTransferred; lastRateNanos = now
    }

    /**
     * Called on the main thread when the peer reports a view and no [onApplyView] handler is set.
     */
    @Volatile var onShouldFollowToMain: (() -> Unit)? = null

    /**
     * Applies a view reported by the peer on this device's screen. Preferred over
     * onShouldFollowToMain; receives the peer's view id and is only called when it differs
     * from the local view.
     */
    @Volatile var onApplyView: ((String) -> Unit)? = null

    /**
     * Fired on the MAIN thread when this session executes a controller command against the
     * sharer's board (so the sharer is told about a settings change). Receives a human phrase
     * like "Controller set threshold → 8".
     */
    @Volatile var onCue: ((String) -> Unit)? = null

    /** The other device's view, as last reported by the peer. */
    @Volatile var watchedView: String = ""
        private set
    /** This device's own current view, broadcast to a connected peer. Resending only on change
     *  keeps the wire quiet. */
    @Volatile var localView: String = "level"
        private set

    /** Sets our own current view and broadcasts it to a connected peer when it changes. */
    fun setLocalView(view: String) {
        if (view == localView) return
        localView = view
        if (peerConnected) client?.sendView(view)
    }

    /** UI callback fired on the MAIN thread whenever observable state changes. */
    @Volatile var onState: (() -> Unit)? = null

    /** UI callback fired when the WATCHING session's display should refresh. */
    @Volatile var onWatchChanged: (() -> Unit)? = null

    /** UI callback fired ON THE MAIN THREAD after a received snapshot is applied or a controller
     *  command is executed, so a screen can reload settings it keeps in its own fields. */
    @Volatile var onRemoteSettingApplied: (() -> Unit)? = null

    // ---- Plumbing ----

    private val main = Handler(Looper.getMainLooper())
    private var client: RemoteClient? = null

    val idle get() = role == Role.NONE
    val watching get() = role == Role.WATCHING && peerConnected

    private fun post(block: () -> Unit) { main.post(block) }

    private fun notifyState() { onState?.invoke() }
    private fun notifyWatch() { onWatchChanged?.invoke() }

    // ---- Public controls ----

    /** Begin sharing the currently-connected board. Needs an open UsbBus port to send from. */
    fun startSharing(): Boolean {
        if (role != Role.NONE) return true
        if (UsbBus.port == null) {
            statusText = "Connect a board first — Sharing streams that board."
            notifyState()
            return false
        }
        role = Role.SHARING
        code = ""; peerInfo = ""
        statusText = "Opening session…"
        startKeepAlive()
        val c = RemoteClient(this)
        c.startSender()
        client = c
        notifyState()
        return true
    }

    /** Begin watching a remote session by its code. */
    fun startWatching(remoteCode: String) {
        if (role != Role.NONE) return
        role = Role.WATCHING
        peerInfo = ""
        statusText = "Connecting to session ${remoteCode}…"
        startKeepAlive()
        val c = RemoteClient(this)
        c.startReceiver(remoteCode)
        client = c
        notifyState()
    }

    /** End the session (either role). */
    fun stop() {
        val wasWatching = watching
        stopKeepAlive()
        // Detach local loopbacks before closing.
        UsbBus.frameByteTap = null
        try { client?.stop() } catch (_: Exception) {}
        client = null
        role = Role.NONE
        peerConnected = false
        code = ""; peerInfo = ""
        statusText = "Session ended."
        resetQuality()
        if (wasWatching) clearWatchState()
        notifyState(); notifyWatch()
    }

    // ---- Snapshot helpers ----

    private fun buildSnapshot(): RemoteSnapshot {
        val s = UsbBus.settingsCache
        val uid = s?.get("uid")
        return RemoteSnapshot(
            name   = "Force Knock Detector",
            fw     = FwUpdateManager.lastKnownBoardVersion() ?: "—",
            serial = if (!uid.isNullOrBlank()) "UID $uid" else "—",
            ks2    = UsbBus.ks2Enabled,
            bandLow  = UsbBus.bandLowHz,
            bandHigh = UsbBus.bandHighHz,
            thr1   = UsbBus.knockThresholdRatio,
            thr2   = UsbBus.knockThresholdRatioKs2
        )
    }

    /**
     * Re-send a fresh settings snapshot to the watcher. Called after a controller command
     * mutates the board so the WATCHER sees the new values. No-op unless we are sharing with
     * a live peer.
     */
    fun resendSnapshotIfSharing() {
        if (role != Role.SHARING || !peerConnected) return
        client?.sendSnapshot(buildSnapshot())
    }

    private fun applySnapshot(h: RemoteSnapshot) {
        UsbBus.ks2Enabled   = h.ks2
        UsbBus.ks2Supported = h.ks2
        if (h.thr1 > 0f) UsbBus.knockThresholdRatio     = h.thr1
        if (h.thr2 > 0f) UsbBus.knockThresholdRatioKs2  = h.thr2
        if (h.bandLow > 0 && h.bandHigh > h.bandLow) {
            UsbBus.bandLowHz = h.bandLow; UsbBus.bandHighHz = h.bandHigh
        }
        peerInfo = "Connected to peer · ${h.serial} · ${h.name} ${h.fw}" + if (h.ks2) " · KS2" else ""
    }

    private fun clearWatchState() {
        UsbBus.commandTap = null
        UsbBus.parser.reset()
        UsbBus.ks2Enabled = false
        UsbBus.ks2Supported = false
    }

    // ---- RemoteClient.Listener (network thread → marshal to main) ----

    override fun onJoined(code: String) = post {
        this.code = code
        statusText = "Share this code with the person who will watch."
        notifyState()
    }

    override fun onPeerJoined() = post {
        peerConnected = true
        peerInfo = "A watcher is connected — streaming this board."
        statusText = "Watcher connected. They can now see this board live."
        resetQuality()
        // Share side: send the snapshot and start streaming raw bytes.
        client?.sendSnapshot(buildSnapshot())
        UsbBus.frameByteTap = { buf, n ->
            bytesTransferred += n
            client?.sendFrame(buf, n)
        }
        client?.startHeartbeat()
        notifyState()
    }

    override fun onHello(h: RemoteSnapshot) = post {
        // Only a watcher applies snapshots.
        if (role != Role.WATCHING) return@post
        val wasConnected = peerConnected
        peerConnected = true
        applySnapshot(h)
        if (!wasConnected) {
            // Only the FIRST snapshot starts the session (heartbeat + command uplink). A
            // re-emitted snapshot must NOT re-register taps.
            lastFrameAtMs = System.currentTimeMillis()
            resetQuality()
            client?.startHeartbeat()
            statusText = "Watching live — open the main screen to view."
            // commandTap forwards the controller's commands up to the sharer.
            UsbBus.commandTap = { cmd -> client?.sendCommand(cmd) }
            // Advertise where this device is; resend even if it was already set.
            client?.sendView(localView)
            notifyWatch()
        }
        // Tell the activity the sharer's board state changed, on both first attach and
        // mid-session updates.
        onRemoteSettingApplied?.invoke()
        notifyState()
    }

    override fun onBinary(bytes: ByteArray) {
        if (role != Role.WATCHING) return
        lastFrameAtMs = System.currentTimeMillis()
        bytesTransferred += bytes.size
        // Push straight through the local parser.
        UsbBus.parser.feed(bytes, bytes.size)
    }

    override fun onRtt(rttMs: Long) = post {
        this.rttMs = rttMs
        missedBeats = 0
        sampleThroughput()
        notifyState()
    }

    override fun onLinkStalled(missed: Int) = post {
        missedBeats = missed
        sampleThroughput()
        notifyState()
    }

    override fun onView(view: String) = post {
        if (!peerConnected || view.isEmpty()) return@post
        val changed = view != localView
        localView = view
        watchedView = view
        // Apply the peer's view directly when a handler is set; otherwise fall back to the
        // follow-to-main prompt.
        val apply = onApplyView
        if (apply != null) { if (changed) apply(view) }
        else {
            onShouldFollowToMain?.invoke()
        }
    }

    /** Command received on the SHARER's side. Execute against the board the sharer owns and
     *  cue the sharer's own UI. */
    override fun onCommand(cmd: String) = post {
        if (role != Role.SHARING) return@post
        val trimmed = cmd.trim()
        if (trimmed.isEmpty()) return@post

        // License gate FIRST: a remote controller must not mutate an unlicensed board, so a
        // locked board simply ignores the command.
        if (UsbBus.isUnlicensed) return@post

        // Hand the command to whatever listens on the local command tap.
        UsbBus.fireCommand(trimmed)

        // Mirror the same optimistic mutation to the sharer's local UsbBus state so any
        // visible UI on the sharer reflects the change immediately.
        applyCommandToState(trimmed)

        onCue?.invoke(describeCommand(trimmed))
        onRemoteSettingApplied?.invoke()
        // A settings change must refresh the WATCHER promptly: re-emit right after the
        // command. (For read-only commands the echo is harmless.)
        resendSnapshotIfSharing()
    }

    /** Optimistically reflect a remote setting change in [UsbBus] so its UI (and a watcher
     *  hooked through the next snapshot) catches up without flashing a stale value. */
    private fun applyCommandToState(cmd: String) {
        val tok = cmd.split(" ")
        when (tok.getOrNull(0)) {
            "set-threshold" -> tok.getOrNull(1)?.toFloatOrNull()?.let { UsbBus.knockThresholdRatio = it }
            "set-ch-threshold" -> if (tok.getOrNull(1) == "2") tok.getOrNull(2)?.toFloatOrNull()?.let { UsbBus.knockThresholdRatioKs2 = it }
            "set-channel-enabled" -> if (tok.getOrNull(1) == "2") UsbBus.ks2Enabled = tok.getOrNull(2) == "1"
            "set-band" -> { val lo = tok.getOrNull(1)?.toIntOrNull(); val hi = tok.getOrNull(2)?.toIntOrNull()
                if (lo != null && hi != null && hi > lo) { UsbBus.bandLowHz = lo; UsbBus.bandHighHz = hi } }
        }
        // ALSO update the LOCAL settings cache the sharer's own screen reads from — otherwise a
        // remote change is invisible on the sharer.
        val sc = UsbBus.settingsCache ?: return
        when (tok.getOrNull(0)) {
            "set-threshold"       -> sc["knock_threshold"] = tok.getOrNull(1) ?: return
            "set-ch-threshold"    -> sc["ch${tok.getOrNull(1)}.knock_threshold"] = tok.getOrNull(2) ?: return
            "set-channel-enabled" -> sc["ch${tok.getOrNull(1)}.enabled"] = tok.getOrNull(2) ?: return
            "set-band"            -> { sc["band_low_hz"] = tok.getOrNull(1) ?: return
                                       sc["band_high_hz"] = tok.getOrNull(2) ?: return }
        }
    }

    /** Human-friendly phrase describing a command that was just executed remotely — used to
     *  cue the sharer ("Controller set threshold → 8"). */
    private fun describeCommand(cmd: String): String {
        val tok = cmd.split(" ")
        return when (tok.getOrNull(0)) {
            "set-audio-channel"   -> "Controller set headphone → ${if (tok.getOrNull(1)=="2") "KS2" else "KS1"}"
            "set-ch-threshold"    -> "Controller set KS2 threshold → ${describeCommandNum(tok.getOrNull(2))}"
            "set-channel-enabled" -> if (tok.getOrNull(2)=="1") "Controller enabled KS2" else "Controller disabled KS2"
            "set-threshold"       -> "Controller set threshold → ${describeCommandNum(tok.getOrNull(1))}"
            "set-band"            -> "Controller set band → ${tok.getOrNull(1)}–${tok.getOrNull(2)} Hz"
            "save-settings"       -> "Controller saved settings to your board"
            else                  -> "Controller changed a setting"
        }
    }

    private fun describeCommandNum(s: String?): String {
        val f = s?.toFloatOrNull() ?: return s ?: "?"
        return if (f == f.toLong().toFloat()) f.toLong().toString() else String.format(Locale.US, "%.1f", f)
    }

    override fun onPeerLeft(who: String) = post {
        if (role == Role.WATCHING) {
            // Sender ended the session — drop everything, return to idle.
            stopKeepAlive()
            clearWatchState()
            UsbBus.frameByteTap = null
            try { client?.stop() } catch (_: Exception) {}
            client = null
            role = Role.NONE
            peerConnected = false
            peerInfo = ""
            statusText = "Sender disconnected."
            notifyWatch()
        } else {
            // Watcher left — keep sharing, drop byte tap.
            UsbBus.frameByteTap = null
            client?.stopHeartbeat()
            resetQuality()
            peerConnected = false
            peerInfo = ""
            statusText = "Watcher left. Share the code again, or End session."
        }
        notifyState()
    }

    override fun onError(reason: String) = post {
        statusText = when (reason) {
            "no-such-session" -> "No active session with that code. Check it and try again."
            "session-full"    -> "That session already has a watcher."
            "bad-join"        -> "Couldn't join the session (protocol error)."
            else              -> "Error: $reason"
        }
        cleanupToIdle()
        notifyState(); notifyWatch()
    }

    override fun onClosed() = post {
        // onError already went to idle, so a close that gets here came without an error.
        if (role == Role.NONE) return@post
        cleanupToIdle()
        statusText = "Disconnected from the relay."
        notifyState(); notifyWatch()
    }

    private fun cleanupToIdle() {
        val wasWatching = watching
        stopKeepAlive()
        UsbBus.frameByteTap = null
        client = null
        role = Role.NONE
        peerConnected = false
        code = ""; peerInfo = ""
        resetQuality()
        if (wasWatching) clearWatchState()
    }
}
