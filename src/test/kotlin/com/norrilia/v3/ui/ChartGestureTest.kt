/*
 * Robolectric tests that lay out WaterfallView and TrendChartView at fixed sizes, feed them
 * synthetic touch streams, and check the result through the visible-range callback, the threshold
 * listener and what the next frame draws. Frame is a Canvas that paints nothing; it records text
 * positions, the last circle's centre y and the first path's left edge, so each assertion reads
 * geometry rather than pixels. The gesture helpers share the event clock t. send moves it 16 ms
 * forward per event, each gesture takes its down time from it, and idle advances the looper clock
 * and resyncs t so later events never fall behind it.
 */
package com.norrilia.v3.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import com.norrilia.v3.TrendBuffer
import com.norrilia.v3.UsbBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChartGestureTest {

    /** What one frame showed: texts with their positions, and the threshold grip. */
    private class Frame(bitmap: Bitmap) : Canvas(bitmap) {
        /**
         * Every drawText call in order, as (text, x, y); none of the overrides call super, so
         * nothing reaches the bitmap.
         */
        val texts = mutableListOf<Triple<String, Float, Float>>()
        /**
         * Stays NaN until a circle is drawn; each drawCircle overwrites it, so it holds the centre
         * y of the last circle in the frame.
         */
        var gripY = Float.NaN
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += Triple(text, x, y)
        }
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            gripY = cy
        }
        /** Left edge of the first trace drawn (the peak ratio). */
        var traceLeft = Float.NaN
        /**
         * Only the first path counts; later paths leave traceLeft unchanged.
         */
        override fun drawPath(path: Path, paint: Paint) {
            if (traceLeft.isNaN()) traceLeft = RectF().also { path.computeBounds(it, true) }.left
        }
        /** The window label and the window-end label under the plot. */
        fun bottomLabels(): List<String> {
            // The lowest baseline drawn wins, and a label counts only if its y equals it exactly,
            // since floats are compared with ==; throws on a frame that drew no text.
            val y = texts.maxOf { it.third }
            return texts.filter { it.third == y }.map { it.first }
        }
        /**
         * Baseline of the first text equal to the argument; throws NoSuchElementException if the
         * frame never drew it.
         */
        fun labelY(text: String): Float = texts.first { it.first == text }.third
    }

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Event clock in uptime ms; send moves it forward before each event, so event times strictly
     * increase within and across gestures.
     */
    private var t = 0L

    @Before
    fun setUp() {
        // TrendBuffer is reached statically and outlives a test, so samples pushed by one test
        // would otherwise show up in the next.
        TrendBuffer.clear()
        // Puts the threshold grip at ratio 5; the grip-drag test expects its first reported value
        // to be this 5.
        UsbBus.knockThresholdRatio = 5f
        // Starts the event clock at the looper's current time so that no event is stamped before
        // it.
        t = SystemClock.uptimeMillis()
    }

    @After
    fun tearDown() {
        // UsbBus is static too, and the grip-drag listener writes into it, so the ratio is put
        // back after each test.
        UsbBus.knockThresholdRatio = 0f
    }

    /**
     * EXACTLY specs force a w×h size and layout places the view at the origin, so width and height
     * are set before frame() sizes its bitmap from them, and touch coordinates map straight to
     * view pixels.
     */
    private fun <V : View> laidOut(view: V, w: Int, h: Int): V {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        return view
    }

    /**
     * Draws the view once into a fresh recording canvas; each call gives its own snapshot of the
     * current state.
     */
    private fun frame(view: View): Frame =
        Frame(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)).also { view.draw(it) }

    private fun send(view: View, action: Int, downTime: Long, vararg pts: Pair<Float, Float>): Boolean {
        // Pointer ids follow array order (0, and 1 for a pinch), so each finger keeps the same id
        // through a gesture.
        val props = Array(pts.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pts.size) { i -> MotionEvent.PointerCoords().apply { x = pts[i].first; y = pts[i].second; pressure = 1f; size = 1f } }
        // 16 ms per event, about one 60 Hz frame; a 10-step drag therefore runs 176 ms from DOWN
        // to UP.
        t += 16
        val ev = MotionEvent.obtain(downTime, t, action, pts.size, props, coords, 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0)
        // Returns whether the view took the event, which the band tests check on a DOWN; the event
        // is recycled once dispatch returns.
        return view.dispatchTouchEvent(ev).also { ev.recycle() }
    }

    /** One finger from [from] to [to] in 10 steps; [beforeLift] runs while it is still down. */
    private fun drag(view: View, from: Pair<Float, Float>, to: Pair<Float, Float>, beforeLift: () -> Unit = {}) {
        // Equals the time send will stamp on the DOWN, since send adds 16 first; every event of
        // the drag shares it as downTime.
        val down = t + 16
        send(view, MotionEvent.ACTION_DOWN, down, from)
        // Ten equal steps, the last landing exactly on the end point, so the UP adds no further
        // movement.
        for (i in 1..10) {
            val f = i / 10f
            send(view, MotionEvent.ACTION_MOVE, down,
                from.first + (to.first - from.first) * f to from.second + (to.second - from.second) * f)
        }
        // Frames taken here show the held state, before anything the view does on lift.
        beforeLift()
        send(view, MotionEvent.ACTION_UP, down, to)
    }

    /** Two fingers around ([cx], [cy]), each [dx0],[dy0] from it, spreading to [dx1],[dy1]. */
    private fun pinch(view: View, cx: Float, cy: Float, dx0: Float, dy0: Float, dx1: Float, dy1: Float) {
        val down = t + 16
        // The two fingers sit mirrored about (cx, cy), so the focus stays fixed while their
        // distance goes from 2·|(dx0,dy0)| to 2·|(dx1,dy1)|; for 100→200 on x that is 200→400 px,
        // a 2× spread.
        fun at(dx: Float, dy: Float) = arrayOf(cx - dx to cy - dy, cx + dx to cy + dy)
        send(view, MotionEvent.ACTION_DOWN, down, at(dx0, dy0)[0])
        // The second finger joins as pointer index 1, encoded in the action's pointer-index bits,
        // and the event carries both points.
        send(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, *at(dx0, dy0))
        for (i in 1..10) {
            val f = i / 10f
            send(view, MotionEvent.ACTION_MOVE, down, *at(dx0 + (dx1 - dx0) * f, dy0 + (dy1 - dy0) * f))
        }
        // The second finger lifts first; the final UP carries only pointer 0.
        send(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, *at(dx1, dy1))
        send(view, MotionEvent.ACTION_UP, down, at(dx1, dy1)[0])
    }

    private fun doubleTap(view: View, x: Float, y: Float) {
        repeat(2) {
            // Setting t to down - 16 makes send stamp the DOWN at exactly down and the UP at down
            // + 16. From t0 the taps fall at t0+60..76 and t0+136..152, so 60 ms separate the
            // first UP from the second DOWN, both at the same point.
            val down = t + 60
            t = down - 16
            send(view, MotionEvent.ACTION_DOWN, down, x to y)
            send(view, MotionEvent.ACTION_UP, down, x to y)
        }
    }

    private fun idle(ms: Long) {
        // Runs whatever the main looper has due within ms and moves its clock that far, then
        // resyncs t so the next gesture starts after that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        t = SystemClock.uptimeMillis()
    }

    @Test
    fun waterfallPinchZoomsAroundFocusDragPansDoubleTapResets() {
        val view = laidOut(WaterfallView(context), 1000, 300)
        // Collects every visible-range callback; the last entry is the current view, in the units
        // of the 0..22050 full range.
        val ranges = mutableListOf<Pair<Double, Double>>()
        view.onVisibleRangeChanged = { s, e -> ranges += s to e }
        view.setSpectrum(DoubleArray(512) { -60.0 }, -70.0, 5000.0, 13000.0)
        frame(view)
        // chartRect is 6..994 x 6..280 at density 1; the label band below it is not taken.
        assertFalse(send(view, MotionEvent.ACTION_DOWN, t, 500f to 290f))

        // Fingers 100 px either side of x = 250 spread to 200 px, doubling their distance around a
        // focus about a quarter of the way into the chart.
        pinch(view, 250f, 140f, 100f, 0f, 200f, 0f)
        val (s, e) = ranges.last()
        // Fraction of the chart width under the focus: (250 - 6) / 988 ≈ 0.247, or ≈ 5446 on the
        // 0..22050 range; the value there must stay within 20 after the zoom.
        val focus = (250f - 6f) / 988f
        // 0.7 × 22050 = 15435, so the span must shrink by more than 30 %.
        assertTrue("zoomed in: $s..$e", e - s < 0.7 * 22050)
        assertEquals(focus * 22050.0, s + focus * (e - s), 20.0)

        // Content follows the finger: dragging left a quarter of the chart shows a quarter span higher.
        idle(500)
        // 700 → 453 is 247 px, a quarter of the 988 px chart, so both ends rise by (e - s) / 4.
        drag(view, 700f to 140f, 453f to 140f)
        assertEquals(s + (e - s) / 4, ranges.last().first, 20.0)
        assertEquals(e + (e - s) / 4, ranges.last().second, 20.0)
        // A drag past the top edge stops there with the span kept.
        idle(500)
        // 890 px is about 0.9 of the visible span, more than the room left above the range end, so
        // the end clamps at 22050 and the start moves to keep e - s.
        drag(view, 900f to 140f, 10f to 140f)
        assertEquals(22050.0, ranges.last().second, 0.5)
        assertEquals(e - s, ranges.last().second - ranges.last().first, 0.5)

        // Half a second of looper time before each new gesture keeps it apart from the previous
        // one's events and lets delayed work run.
        idle(500)
        doubleTap(view, 500f, 140f)
        // The full range is compared as exact doubles, with no tolerance.
        assertEquals(0.0 to 22050.0, ranges.last())
    }

    @Test
    fun trendDragPansBothAxesAndSpringsBackToNowOnLift() {
        val view = laidOut(TrendChartView(context), 800, 600)
        // At rest the window label reads -8s and the end label now, an 8 s window ending at the
        // present.
        val before = frame(view)
        assertEquals(listOf("-8s", "now"), before.bottomLabels())
        // The title and legend band above the plot is not taken.
        assertFalse(send(view, MotionEvent.ACTION_DOWN, t, 300f to 10f))

        // Plot is 28..794 wide: 55 % of it is 4.4 s of the 8 s window back in time.
        drag(view, 200f to 200f, 621f to 260f) {
            // While held, the window keeps its 8 s length and only its end moves; the grip sits 60
            // px lower because the value axis panned with the finger.
            val held = frame(view)
            assertEquals(listOf("-8s", "-4s"), held.bottomLabels())
            assertEquals(before.gripY + 60f, held.gripY, 1f)
        }
        // The pan is still in place right after the lift; only after a second of looper time has
        // it sprung back to now.
        assertEquals("-4s", frame(view).bottomLabels()[1])
        idle(1000)
        assertEquals("now", frame(view).bottomLabels()[1])

        // Replaying, the pan moves from the replay clock: data from 4 s in a window ending at 10 s
        // starts a quarter into the plot, and half-way once the window is held 2 s back.
        for (tMs in 4000L..10000L step 100) TrendBuffer.pushAt(tMs, 2f, 3f)
        view.replayClockMs = 10000L
        // Window 2..10 s: data from 4 s begins (4 - 2) / 8 = 0.25 of the way in, at x = 28 +
        // 191.5.
        assertEquals(28f + 766f / 4, frame(view).traceLeft, 2f)
        // 191.5 px is a quarter of the plot, or 2 s. Dragging right looks back, to a window of
        // 0..8 s, where the 4 s start sits at 0.5, x = 411.
        drag(view, 200f to 200f, 200f + 766f / 4 to 200f) {
            assertEquals(28f + 766f / 2, frame(view).traceLeft, 2f)
        }
    }

    @Test
    fun trendPinchZoomsBothAxesAroundFocusAndDoubleTapResets() {
        val view = laidOut(TrendChartView(context), 800, 600)
        val before = frame(view)
        // Pixel distance from the grip up to the 10 label; it grows if the value axis zooms in
        // around the grip.
        val tenAboveGrip = before.gripY - before.labelY("10")

        // Focus at the grip's height; the fingers spread from (±150, ±60) to (±300, ±120),
        // doubling both their x and y separations.
        pinch(view, 400f, before.gripY, 150f, 60f, 300f, 120f)
        val zoomed = frame(view)
        val window = zoomed.bottomLabels()[0]
        // The 8 s window halved reads -4s; the assertion also accepts -5s.
        assertTrue(window, window in listOf("-4s", "-5s"))
        // The grip was the focus height, so it moves by no more than 2 px.
        assertEquals(before.gripY, zoomed.gripY, 2f)
        // More than 1.5× the old distance means the value axis zoomed in as well as time.
        assertTrue((zoomed.gripY - zoomed.labelY("10")) > 1.5f * tenAboveGrip)

        idle(500)
        doubleTap(view, 400f, 300f)
        val reset = frame(view)
        assertEquals(listOf("-8s", "now"), reset.bottomLabels())
        // The double tap restores both axes: the default window labels and the original label
        // spacing, within half a pixel.
        assertEquals(tenAboveGrip, reset.gripY - reset.labelY("10"), 0.5f)
    }

    @Test
    fun trendDragFromThresholdGripMovesThresholdInsteadOfPanning() {
        val view = laidOut(TrendChartView(context), 800, 600)
        val seen = mutableListOf<Pair<Float, Boolean>>()
        view.listener = object : TrendChartView.Listener {
            override fun onThresholdChanged(newThreshold: Float, isDragging: Boolean) {
                seen += newThreshold to isDragging
                // Writing the value back into UsbBus is what the next frames draw the grip from,
                // and the final gripY check reads such a frame.
                UsbBus.knockThresholdRatio = newThreshold
            }
        }
        val gripY = frame(view).gripY
        // A DOWN at the grip's height near the plot's right end (794), then 120 px straight up.
        drag(view, 783f to gripY, 783f to gripY - 120f)

        // The first callback reports the unchanged 5 from setUp.
        assertEquals(5f, seen.first().first, 0.1f)
        // Every callback but the last reports a drag in progress; the last, from the lift, reports
        // that it ended and carries a value above 10.
        assertTrue(seen.dropLast(1).all { it.second })
        assertEquals(false, seen.last().second)
        assertTrue(seen.last().first > 10f)
        // The line ends under the finger: the axes did not pan.
        assertEquals(gripY - 120f, frame(view).gripY, 1f)
    }
}
