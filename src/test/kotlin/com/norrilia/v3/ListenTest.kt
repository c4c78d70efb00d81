package com.norrilia.v3

import android.media.AudioFormat
import com.norrilia.v3.audio.AudioPipe
import com.norrilia.v3.audio.ListenMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ListenTest {
    private val live = LiveApp()
    private val written = AtomicLong()
    @Volatile private var format: AudioFormat? = null
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, f ->
        format = f
        written.addAndGet(bytes.size.toLong())
    }

    @After fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        live.close()
    }

    @Test
    fun listenPlaysTheStreamAndStopsAndNeedsAStream() {
        live.tap(R.id.btnListen)
        assertEquals(live.activity.getString(R.string.listen_streaming_required), live.latestToast())

        ShadowAudioTrack.addAudioDataListener(listener)
        live.connect()
        live.tap(R.id.btnStream)
        assertTrue(live.until { UsbBus.parser.snapshotStats().frames01 > 2 })
        live.tap(R.id.btnListen)
        assertTrue(live.view(R.id.btnListen).isSelected)
        assertTrue(live.until { written.get() > 4 * 4096 })
        assertEquals(AudioFormat.ENCODING_PCM_FLOAT, format!!.encoding)
        assertEquals(UsbBus.parser.peekSampleRateHz(), format!!.sampleRate)

        live.tap(R.id.btnListenMode)
        assertTrue(live.view(R.id.btnListenMode).isSelected)
        live.tap(R.id.btnListen)
        assertFalse(live.view(R.id.btnListen).isSelected)
        live.settle(300)
        val after = written.get()
        live.settle(500)
        assertEquals(after, written.get())
    }

    private fun tone(hz: Double, n: Int, rate: Int) =
        ShortArray(n) { (8000 * sin(2 * PI * hz * it / rate)).toInt().toShort() }

    private fun peak(pipe: AudioPipe, n: Int): Float {
        val out = FloatArray(n)
        pipe.read(out, 0, n)
        return out.drop(n / 2).maxOf { abs(it) }
    }

    @Test
    fun knockFocusPassesTheBandAndAMissingFrameBecomesSilence() {
        val rate = 44113
        val natural = AudioPipe(rate, fadeSamples = 1).apply { fadeIn() }
        val focus = AudioPipe(rate, fadeSamples = 1).apply {
            fadeIn()
            setListeningMode(ListenMode.KNOCK_FOCUS, 5797f, 7378f, rate)
        }
        for (p in listOf(natural, focus)) p.pushInt16Sequenced(tone(500.0, 4096, rate), 0, 4096, rate, 1, 0)
        assertTrue(peak(focus, 4096) < peak(natural, 4096) / 4)
        focus.clear()
        focus.pushInt16Sequenced(tone(6600.0, 4096, rate), 0, 4096, rate, 1, 0)
        assertTrue(peak(focus, 4096) > 0.1f)

        val gap = AudioPipe(rate)
        gap.pushInt16Sequenced(tone(500.0, 1024, rate), 0, 1024, rate, 7, 100)
        gap.pushInt16Sequenced(tone(500.0, 1024, rate), 0, 1024, rate, 9, 146)
        assertEquals(3 * 1024, gap.bufferedSamples)
        // A repeated packet and a late one are no gap: nothing is cleared and no silence follows.
        gap.pushInt16Sequenced(tone(500.0, 1024, rate), 0, 1024, rate, 9, 146)
        gap.pushInt16Sequenced(tone(500.0, 1024, rate), 0, 1024, rate, 8, 123)
        gap.pushInt16Sequenced(tone(500.0, 1024, rate), 0, 1024, rate, 10, 169)
        assertEquals(6 * 1024, gap.bufferedSamples)
        gap.fadeIn()
        val out = FloatArray(3 * 1024)
        gap.read(out, 0, out.size)
        assertTrue(out.copyOfRange(1024, 2048).all { it == 0f })
    }
}
