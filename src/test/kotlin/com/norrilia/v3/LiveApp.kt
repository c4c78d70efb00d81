package com.norrilia.v3

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.norrilia.v3.entitlement.Entitlements
import com.norrilia.v3.fwupdate.FwUpdateManager
import com.norrilia.v3.stubs.Backend
import com.norrilia.v3.stubs.KnockBoard
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.Closeable
import java.time.Duration

/**
 * Test helper: the app as a person starts it, with the board plugged in and Backend up, then
 * MainActivity created. Both clocks (real threads, the main looper) move together in [settle].
 */
class LiveApp(val backend: Backend = Backend(), keepUpdateOffer: Boolean = false) : Closeable {
    val app = RuntimeEnvironment.getApplication()
    val board = KnockBoard()
    var controller: ActivityController<MainActivity>
        private set
    val activity: MainActivity get() = controller.get()

    init {
        // The trend chart redraws every vsync; frames then run only as the clock is advanced.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // A start is a new process: FwUpdateManager registers its lifecycle tracker on this app again.
        FwUpdateManager::class.java.getDeclaredField("lifecycleCallbacksRegistered")
            .apply { isAccessible = true }.setBoolean(null, false)
        backend.start()
        board.plug(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(100)
        // The app update offer (Backend serves a newer build) is answered with Later, unless kept.
        if (!keepUpdateOffer) openDialog()?.dismiss()
    }

    /**
     * Recreates MainActivity from its saved state, as a configuration change does.
     * (ActivityController.recreate needs the new window attached at once; with the choreographer
     * paused that happens only as the clock moves.)
     */
    fun recreate() {
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        settle(100)
        openDialog()?.dismiss()
    }

    fun settle(ms: Long) {
        var left = ms
        do {
            val slice = minOf(left, 20L)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
        } while (left > 0)
    }

    /** Settles until [cond] holds or [timeoutMs] passes; returns whether it held. */
    fun until(timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
        var waited = 0L
        while (!cond()) {
            if (waited >= timeoutMs) return false
            settle(50)
            waited += 50
        }
        return true
    }

    fun view(id: Int): View =
        openDialog()?.findViewById<View>(id) ?: activity.findViewById(id) ?: error("view $id not shown")

    fun tap(id: Int) {
        view(id).performClick()
        settle(50)
    }

    fun text(id: Int): String = (view(id) as TextView).text.toString()

    fun openDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Taps Connect and waits for the connect sequence to finish (board id shown). */
    fun connect() {
        tap(R.id.btnConnect)
        check(until(8000) { text(R.id.boardIdText).isNotEmpty() && UsbBus.readThread != null }) { "no connect" }
    }

    override fun close() {
        UsbBus.streamingActive = false
        UsbBus.stopReaderThread()
        controller.pause().stop().destroy()
        board.unplug()
        backend.stop()
        UsbBus.port = null
        UsbBus.connection = null
        UsbBus.licenseGate = UsbBus.LicenseGateState.Unknown
        UsbBus.settingsCache = null
        UsbBus.ks2Enabled = false
        UsbBus.parser.reset()
        TrendBuffer.clear()
        Entitlements.clearInMemory()
    }
}
