package com.norrilia.v3.recording

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norrilia.v3.LiveApp
import com.norrilia.v3.R
import com.norrilia.v3.ReplayActivity
import com.norrilia.v3.TrendBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordReplayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /** One frame: a pending layout pass holds plain messages back until the next frame runs. */
    private val frame = Duration.ofMillis(16)
    private var live: LiveApp? = null
    private var replay: ActivityController<ReplayActivity>? = null

    init {
        // As in LiveApp: the trend chart redraws every vsync, so frames run only as the clock is advanced.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After fun tearDown() {
        replay?.pause()?.stop()?.destroy()
        live?.close()
    }

    /** What a view drew: coloured waterfall-history pixels and trace paths. */
    private class Drawn(v: View) : Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)) {
        var lit = 0
        var paths = 0
        override fun drawBitmap(b: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            lit = px.count { it != Color.rgb(11, 17, 24) }
        }
        override fun drawPath(path: Path, paint: Paint) { paths++ }
        init { v.draw(this) }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); looper.idleFor(frame) }
    private fun Activity.drawn(id: Int) = Drawn(findViewById(id))

    /** Launches ReplayActivity and waits for its reader thread to hand over the log. */
    private fun open(intent: Intent): ReplayActivity {
        val a = Robolectric.buildActivity(ReplayActivity::class.java, intent).setup().also { replay = it }.get()
        repeat(250) { if (a.text(R.id.replayDuration).isEmpty()) { Thread.sleep(20); looper.idleFor(frame) } }
        return a
    }

    private fun open(file: File) =
        open(Intent(app, ReplayActivity::class.java).putExtra(ReplayActivity.EXTRA_PATH, file.path))

    /** 100 frames 20 ms apart (2 s) in KdLogWriter's form; a knock at frames 40 and 80 (0.8 s, 1.6 s). */
    private fun writeLog(): File {
        val file = File(app.cacheDir, "t.kdlog")
        val w = KdLogWriter(file, KdLogHeader(KdLog.FORMAT_VER, 0, 0, 0, 0, 0, 44100, 1, KdLog.BIN_COUNT,
            KdLog.FFT_SIZE, 43, KdLog.MAG_FORMAT_LOG8, KdLog.DB_FLOOR, KdLog.DB_CEIL, "uid", "1.0.3", 3f, 5000f, 8000f))
        var count = 0L
        for (i in 1..100) {
            val t = 20L * i
            val knock = i % 40 == 0
            if (knock) count++
            w.writeSpectrum(t, 1, ByteArray(KdLog.BIN_COUNT) { b -> KdLog.quant(if (knock && b in 120..180) -30f else -90f).toByte() })
            w.writeRaw(t, 1, ShortArray(1024) { ((it % 8 - 4) * if (knock) 4000 else 40).toShort() }, 1024)
            w.writeStats(KdStats(t, 1, if (knock) 20f else 1f, if (knock) 20f else 1f, -30f, 6600f, count, knock, 44100, 0, 0))
            if (knock) w.writeEvent(KdEvent(t, 1, KdLog.EVENT_KNOCK, 6600f, 20f, 20f))
        }
        w.close()
        return file
    }

    @Test
    fun recordFromMainActivityThenReplayItToTheEnd() {
        val live = LiveApp().also { this.live = it }
        live.tap(R.id.btnRecordings)
        assertEquals(app.getString(R.string.logview_empty), live.latestToast())
        live.connect()
        live.tap(R.id.btnStream)
        fun knocks() = live.text(R.id.liveKnocksText).toLongOrNull() ?: 0
        assertTrue(live.until(8000) { knocks() > 0 })
        // Recording starts right after a knock and stops right after the second one since; the board knocks every 2 s.
        val k0 = knocks()
        live.tap(R.id.btnRecord)
        assertTrue(live.until(8000) { knocks() >= k0 + 2 })
        live.settle(300)
        live.tap(R.id.btnRecord)
        val recorded = knocks() - k0
        live.tap(R.id.btnStream)

        live.tap(R.id.btnRecordings)
        val list = (live.openDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val a = open(shadowOf(live.activity).nextStartedActivity)
        assertTrue(a.text(R.id.replayTitle).matches(Regex("knock-\\d{8}-\\d{6}\\.kdlog")))
        val duration = a.text(R.id.replayDuration)
        assertTrue(duration, duration.matches(Regex("0:0[1-9]\\.\\d")))
        assertEquals("0:00.0", a.text(R.id.replayTime))
        assertEquals("0", a.text(R.id.eventsCountText))

        a.tap(R.id.btnPlay)
        assertEquals("Pause", a.text(R.id.btnPlay))
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("Play", a.text(R.id.btnPlay))
        assertEquals(duration, a.text(R.id.replayTime))
        assertEquals(recorded.toString(), a.text(R.id.eventsCountText))
        assertTrue(TrendBuffer.snapshot().size > 50)
        assertTrue(a.text(R.id.bandCheckText).endsWith("% in band"))
        assertEquals(1, a.drawn(R.id.scopeView).paths)
    }

    @Test
    fun aRecordingCutOffMidWriteStillOpensAndPlays() {
        val file = writeLog()
        RandomAccessFile(file, "rw").use { f ->
            f.seek(8); f.write(ByteArray(12))        // totals never back-patched
            f.setLength(f.length() - 10)             // the last stats record (2.0 s) torn
        }
        val a = open(file)
        assertEquals("0:02.0", a.text(R.id.replayDuration))    // from the last whole record
        a.tap(R.id.btnPlay)
        looper.idleFor(Duration.ofMillis(2500))
        assertEquals("Play", a.text(R.id.btnPlay))
        assertEquals(2000, a.findViewById<SeekBar>(R.id.replaySeek).progress)
        assertEquals(1980L, TrendBuffer.latest()!!.tMs)             // the torn stats is dropped
        assertEquals("2", a.text(R.id.eventsCountText))
    }

    @Test
    fun stepStepBackSpeedAndSeekThroughTheButtons() {
        val a = open(writeLog())
        val seek = a.findViewById<SeekBar>(R.id.replaySeek)
        a.tap(R.id.btnStep)
        a.tap(R.id.btnStep)
        assertEquals(40, seek.progress)
        a.tap(R.id.btnStepBack)
        assertEquals(20, seek.progress)
        assertEquals(20L, TrendBuffer.latest()!!.tMs)

        val labels = List(5) { a.tap(R.id.btnSpeed); a.text(R.id.btnSpeed) }
        assertEquals(listOf("2×", "4×", "0.25×", "0.5×", "1×"), labels)
        a.tap(R.id.btnSpeed); a.tap(R.id.btnSpeed)
        a.tap(R.id.btnPlay)
        looper.idleFor(Duration.ofMillis(250))
        a.tap(R.id.btnPlay)
        assertEquals(1000.0, seek.progress.toDouble(), 100.0)   // 250 ms at 4x

        // A drag just past the first knock repaints the waterfall with it; back to the start clears it.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 810, true)
        assertEquals("0:00.8", a.text(R.id.replayTime))
        assertEquals("1", a.text(R.id.eventsCountText))
        assertEquals(800L, TrendBuffer.latest()!!.tMs)
        assertTrue(a.drawn(R.id.waterfallView).lit > 0)
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 0, true)
        assertEquals(0, a.drawn(R.id.waterfallView).lit)
        assertEquals(null, TrendBuffer.latest())
        assertEquals("0", a.text(R.id.eventsCountText))
    }
}
