/*
 * Plays a recorded log back into the trend chart, waterfall and scope, and drives the playback
 * controls. The file is read on a background thread, and the result is posted to the main thread.
 * There a Player is built with this activity as its ReplaySink. The Player then reports back
 * through the sink callbacks: they feed the shared TrendBuffer and the three views, and keep the
 * seek bar, time, buttons and event count in step. Every control goes through the nullable player,
 * so it does nothing until a log has loaded.
 */
package com.norrilia.v3

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norrilia.v3.recording.BandCheck
import com.norrilia.v3.recording.KdLogReader
import com.norrilia.v3.recording.Player
import com.norrilia.v3.recording.ReplaySink
import com.norrilia.v3.ui.TrendChartView
import com.norrilia.v3.ui.WaterfallView
import com.norrilia.v3.ui.WaveScopeView
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

/** Plays a recorded .kdlog back into the trend, waterfall and scope. */
class ReplayActivity : AppCompatActivity(), ReplaySink {

    private lateinit var trendChart: TrendChartView
    private lateinit var waterfallView: WaterfallView
    private lateinit var scopeView: WaveScopeView
    private lateinit var replaySeek: SeekBar
    private lateinit var replayTime: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnSpeed: Button
    private lateinit var bandCheckText: TextView
    private lateinit var eventsCountText: TextView

    /**
     * Stays null until the background read succeeds, and it stays null for good if the read fails,
     * so every button and seek handler goes through player?.
     */
    private var player: Player? = null
    /**
     * These are the fallback band edges; they are replaced by the log header's band only when its
     * high edge is above its low edge.
     */
    private var bandLowHz = UsbBus.DEFAULT_BAND_LOW_HZ.toDouble()
    private var bandHighHz = UsbBus.DEFAULT_BAND_HIGH_HZ.toDouble()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replay)
        trendChart = findViewById(R.id.trendChart)
        waterfallView = findViewById(R.id.waterfallView)
        scopeView = findViewById(R.id.scopeView)
        replaySeek = findViewById(R.id.replaySeek)
        replayTime = findViewById(R.id.replayTime)
        btnPlay = findViewById(R.id.btnPlay)
        btnSpeed = findViewById(R.id.btnSpeed)
        bandCheckText = findViewById(R.id.bandCheckText)
        eventsCountText = findViewById(R.id.eventsCountText)

        val file = File(intent.getStringExtra(EXTRA_PATH) ?: "")
        findViewById<TextView>(R.id.replayTitle).text = file.name
        btnPlay.setOnClickListener { player?.togglePlay() }
        findViewById<Button>(R.id.btnStep).setOnClickListener { player?.stepFrame() }
        findViewById<Button>(R.id.btnStepBack).setOnClickListener { player?.stepFrameBack() }
        btnSpeed.setOnClickListener { player?.cycleSpeed() }
        findViewById<Button>(R.id.btnRestart).setOnClickListener { player?.seek(0) }
        replaySeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // onPosition sets progress from code, so the fromUser check stops those updates
                // from being sent back to the player as seeks.
                if (fromUser) player?.seek(progress.toLong())
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        val main = Handler(Looper.getMainLooper())
        // Any Throwable from the read becomes null, and that is shown as a load-failed toast
        // rather than crashing the thread.
        thread(name = "kdlog-read", isDaemon = true) {
            val log = try { KdLogReader.read(file) } catch (t: Throwable) { null }
            main.post {
                // The read can finish after the activity has gone away, and then no views are
                // touched and no Player is built.
                if (isDestroyed) return@post
                if (log == null) {
                    Toast.makeText(this, getString(R.string.settings_load_failed), Toast.LENGTH_LONG).show()
                    return@post
                }
                // A header with high <= low, for example 0 and 0, keeps the fallback band for the
                // waterfall, side-band and band-share calculations.
                if (log.header.bandHighHz > log.header.bandLowHz) {
                    bandLowHz = log.header.bandLowHz.toDouble()
                    bandHighHz = log.header.bandHighHz.toDouble()
                }
                trendChart.replayThreshold = log.header.thresholdRatio
                waterfallView.setBand(bandLowHz, bandHighHz)
                val p = Player(log, this)
                player = p
                // The seek bar works in milliseconds, so its progress and the player's positionMs
                // share one scale.
                replaySeek.max = p.durationMs.toInt()
                findViewById<TextView>(R.id.replayDuration).text = formatMs(p.durationMs)
                p.paintInitial()
            }
        }
    }

    /**
     * TrendBuffer is reached statically rather than owned by this activity, so the replayed points
     * are cleared here after playback is paused.
     */
    override fun onDestroy() {
        player?.pause()
        trendChart.replayClockMs = null
        TrendBuffer.clear()
        super.onDestroy()
    }

    override fun onClearHistory() {
        TrendBuffer.clear()
        waterfallView.clear()
    }

    override fun onStats(tRelMs: Long, ratio: Float, peakRatio: Float, eventCount: Long) {
        // Points are stored at the recording-relative time, and replayClockMs gives the chart that
        // same clock.
        TrendBuffer.pushAt(tRelMs, ratio, peakRatio)
        trendChart.replayClockMs = tRelMs
        trendChart.invalidate()
    }

    override fun onSpectrum(db: FloatArray, peakFreqHz: Double, peakDb: Float, sampleRateHz: Double) {
        // The waterfall takes doubles, so each spectrum frame is copied element by element.
        val values = DoubleArray(db.size) { db[it].toDouble() }
        val side = SideBandAnalyzer.compute(db, bandLowHz, bandHighHz)
        waterfallView.setSpectrum(values, side.sidePeakDb, bandLowHz, bandHighHz, sampleRateHz)
        val share = BandCheck.inBandFraction(db, bandLowHz, bandHighHz, sampleRateHz)
        // For example, a share of 0.873 gives 87.3, which %.0f rounds to "87% in band".
        bandCheckText.text = String.format(Locale.US, "%.0f%% in band", share * 100)
    }

    override fun onRaw(tRelMs: Long, channelId: Int, sampleCount: Int, samples: ShortArray, sampleRateHz: Double) {
        scopeView.connected = true
        // Channel id 2 goes to the scope's second trace, and every other id goes to the first.
        if (channelId == 2) scopeView.pushSamplesB(samples, sampleCount) else scopeView.pushSamples(samples, sampleCount)
        scopeView.invalidate()
    }

    override fun onPosition(positionMs: Long, durationMs: Long, playing: Boolean, speedLabel: String) {
        replaySeek.progress = positionMs.toInt()
        replayTime.text = formatMs(positionMs)
        btnPlay.text = if (playing) "Pause" else "Play"
        btnSpeed.text = speedLabel
        // This scans the whole event list on each position update and counts the events at or
        // before the current position.
        eventsCountText.text = (player?.log?.events?.count { it.tRelMs <= positionMs } ?: 0).toString()
    }

    /**
     * For example, 83456 ms gives 1 minute, 83 % 60 = 23 seconds and 834 % 10 = 4 tenths, so
     * "1:23.4". Minutes are not wrapped at 60.
     */
    private fun formatMs(ms: Long): String =
        String.format(Locale.US, "%d:%02d.%d", ms / 60_000, ms / 1000 % 60, ms / 100 % 10)

    companion object {
        const val EXTRA_PATH = "path"
    }
}
