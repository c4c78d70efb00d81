/*
 * Renders a scrolling spectrogram. Each setSpectrum call smooths a dB spectrum over time and
 * across bins, colours one row against a reference level, shifts a fixed-height bitmap down one
 * row and writes the new row at the top. onDraw stretches the part of that bitmap covering the
 * visible frequency range into the chart rectangle, then draws band edge lines, a border and kHz
 * labels over it. Horizontal pan and zoom gestures come through ChartGestureController, which
 * reads the chart rectangle stored by onDraw, so gestures do nothing until a spectrum has been
 * drawn. A stored visible end of 0 means "up to Nyquist" and is resolved against the current
 * sample rate whenever the range is read.
 */
package com.norrilia.v3.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.norrilia.v3.R
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Waterfall / spectrogram cropped to an adjustable visible frequency range.
 */
class WaterfallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    companion object {
        /**
         * Height of the history bitmap, which is also the number of past spectra on screen; each
         * new row pushes the oldest one off the bottom.
         */
        private const val WATERFALL_ROWS = 72
        private const val DEFAULT_SAMPLE_RATE_HZ = 44100.0
        private const val MIN_VISIBLE_SPAN_HZ = 500.0
        /**
         * Weight kept from the previous smoothed value, so each new frame contributes 30% per bin.
         */
        private const val TEMPORAL_SMOOTH_ALPHA = 0.7
        /**
         * Together with the next constant this gives spanDb = 20 - 15 * log10(intensity):
         * intensity 1 gives 20 dB, 10 gives 5 dB, 0.1 gives 35 dB.
         */
        private const val SPAN_DB_AT_UNITY = 20.0
        private const val SPAN_SHIFT_PER_DECADE = 15.0
        private const val INTENSITY_MIN = 0.1
        private const val INTENSITY_MAX = 10.0
    }

    private val density = resources.displayMetrics.density

    private var historyBitmap: Bitmap? = null
    /**
     * Scratch buffer for one bitmap row, always recreated together with the bitmap so its size
     * matches the bitmap width.
     */
    private var rowPixels: IntArray = IntArray(0)
    /**
     * Running per-bin average, restarted when the bin count changes or on clear.
     */
    private var smoothedSpectrumDb: DoubleArray = DoubleArray(0)

    private val backgroundColor = Color.rgb(11, 17, 24)
    private val accentColor = ContextCompat.getColor(context, R.color.normal_accent)
    private val mutedTextColor = ContextCompat.getColor(context, R.color.normal_text_muted)

    private val bitmapPaint = Paint().apply {
        isFilterBitmap = false
        isDither = false
    }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.normal_stroke)
        strokeWidth = density
        style = Paint.Style.STROKE
    }

    private val bandLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        strokeWidth = 1.2f * density
        alpha = 220
        style = Paint.Style.STROKE
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = mutedTextColor
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            9f,
            resources.displayMetrics,
        )
        textAlign = Paint.Align.CENTER
    }

    private var bandStartHz = 5000.0
    private var bandEndHz = 13000.0
    private var visibleStartHz = 0.0
    /**
     * A value of 0 stands for the full range up to Nyquist, so a full view keeps following
     * sample-rate changes.
     */
    private var visibleEndHz = 0.0
    private var sampleRateHz = DEFAULT_SAMPLE_RATE_HZ
    /**
     * Written by onDraw and handed to the gesture controller through chartRect(); it stays empty
     * until the first successful draw.
     */
    private var lastChartRect = RectF()
    private var intensityScale = 1.0

    /** Called when the user pans or zooms the frequency axis (start/end Hz). */
    var onVisibleRangeChanged: ((Double, Double) -> Unit)? = null

    /**
     * Only the horizontal callbacks act; vertical pan, vertical zoom and pan release are ignored.
     */
    private val gestureController = ChartGestureController(
        context = context,
        host = this,
        callbacks = object : ChartGestureController.Callbacks {
            override fun chartRect(): RectF = lastChartRect

            override fun onZoomX(factor: Float, focusFraction: Float) = applyZoomX(factor, focusFraction)

            override fun onPanX(deltaFraction: Float) = applyPanX(deltaFraction)

            override fun onResetZoom() = resetZoom()

            override fun onPanReleased() {}

            override fun onPanY(deltaFraction: Float) {}

            override fun onZoomY(factor: Float, focusFraction: Float) {}
        },
    )

    override fun onTouchEvent(event: MotionEvent): Boolean =
        gestureController.onTouchEvent(event)

    /**
     * Keeps the frequency under the focus point fixed. Example: visible 0–8000 Hz, factor 2, focus
     * 0.5 gives anchor 4000, new span 4000, range 2000–6000. A window that spills past 0 or
     * Nyquist is slid back inside without changing its span.
     */
    private fun applyZoomX(factor: Float, focusFraction: Float) {
        if (lastChartRect.isEmpty || sampleRateHz <= 0) {
            return
        }
        val nyquist = sampleRateHz / 2.0
        val (vs, ve) = visibleRange()
        val span = ve - vs
        if (span <= 0) {
            return
        }
        // A factor above 1 zooms in. The span never drops below 500 Hz or grows past Nyquist.
        val newSpan = (span / factor.toDouble()).coerceIn(MIN_VISIBLE_SPAN_HZ, nyquist)
        var anchorHz = vs + focusFraction.toDouble() * span
        var start = anchorHz - focusFraction.toDouble() * newSpan
        var end = start + newSpan

        if (start < 0) {
            end -= start
            start = 0.0
        }
        if (end > nyquist) {
            val shift = end - nyquist
            start -= shift
            end = nyquist
        }
        // Catches a start that rounding pushed slightly below zero after the Nyquist shift.
        start = start.coerceAtLeast(0.0)
        updateVisibleRange(start, end, notify = true)
    }

    private fun applyPanX(deltaFraction: Float) {
        if (lastChartRect.isEmpty || sampleRateHz <= 0) {
            return
        }
        val (vs, ve) = visibleRange()
        val span = ve - vs
        // When the view already covers (nearly) the whole band there is nothing to pan to.
        if (span <= 0 || span >= sampleRateHz / 2.0 - 1.0) {
            return
        }
        // The sign is negative so the content follows the finger: dragging right reveals lower
        // frequencies. The shift stops at either edge, so the span is kept.
        val shiftHz = (-deltaFraction.toDouble() * span).coerceIn(-vs, sampleRateHz / 2.0 - ve)
        updateVisibleRange(vs + shiftHz, ve + shiftHz, notify = true)
    }

    /**
     * Does not invoke onVisibleRangeChanged. Without a positive sample rate, the range is clamped
     * against the larger of endHz and 22050.
     */
    fun setVisibleRange(startHz: Double, endHz: Double) {
        val nyquist = if (sampleRateHz > 0) sampleRateHz / 2.0 else maxOf(endHz, 22050.0)
        updateVisibleRange(startHz, endHz, nyquistHz = nyquist, notify = false)
    }

    fun resetZoom() {
        val nyquist = sampleRateHz / 2.0
        updateVisibleRange(0.0, nyquist, nyquistHz = nyquist, notify = true)
    }

    /**
     * Re-clamps the stored range against the current sample rate, so a range saved under a higher
     * rate still fits after the rate drops.
     */
    private fun visibleRange(): Pair<Double, Double> {
        val nyquist = sampleRateHz / 2.0
        val end = if (visibleEndHz > 0) visibleEndHz else nyquist
        return clampVisibleRange(visibleStartHz, end, nyquist)
    }

    private fun updateVisibleRange(
        startHz: Double,
        endHz: Double,
        nyquistHz: Double = sampleRateHz / 2.0,
        notify: Boolean,
    ) {
        val (start, end) = clampVisibleRange(startHz, endHz, nyquistHz)
        // The full view is stored with end 0. For example, 0–22050 Hz at 44100 Hz stores end 0,
        // while the callback still receives 22050.
        val normalizedEnd = if (start <= 0 && abs(end - nyquistHz) < 0.001) 0.0 else end
        // An unchanged range triggers neither the callback nor a redraw.
        if (start == visibleStartHz && normalizedEnd == visibleEndHz) {
            return
        }
        visibleStartHz = start
        visibleEndHz = normalizedEnd
        if (notify) {
            onVisibleRangeChanged?.invoke(start, end)
        }
        postInvalidateOnAnimation()
    }

    /**
     * Guarantees a span of at least 500 Hz, or the whole range if Nyquist is smaller. At Nyquist
     * 22050 the start stays within 0–21550 and the end within start+500 to 22050.
     */
    private fun clampVisibleRange(startHz: Double, endHz: Double, nyquistHz: Double): Pair<Double, Double> {
        val nyquist = max(1.0, nyquistHz)
        val minSpan = min(MIN_VISIBLE_SPAN_HZ, nyquist)
        val start = startHz.coerceIn(0.0, max(0.0, nyquist - minSpan))
        val end = endHz.coerceIn(start + minSpan, nyquist)
        return start to end
    }

    /**
     * The sample rate is stored even when the spectrum is empty.
     */
    fun setSpectrum(
        valuesDb: DoubleArray,
        sideReferenceDb: Double,
        bandStartHz: Double,
        bandEndHz: Double,
        sampleRateHz: Double = DEFAULT_SAMPLE_RATE_HZ,
    ) {
        this.sampleRateHz = sampleRateHz
        if (valuesDb.isEmpty()) {
            return
        }

        val displayValues = smoothSpectrum(valuesDb)
        val bitmap = ensureBitmap(displayValues.size)
        if (rowPixels.size != bitmap.width) {
            return
        }
        // Never divide by less than 1 dB.
        val spanDb = max(1.0, computeSpanDb(intensityScale))
        val nyquistHz = sampleRateHz / 2.0
        val width = bitmap.width

        for (px in 0 until width) {
            val hz = px.toDouble() / width * nyquistHz
            // The bitmap width equals the bin count (a single bin is widened to 2 columns), so
            // each column reads its own bin.
            val binIndex = (hz / nyquistHz * displayValues.size).toInt().coerceIn(0, displayValues.lastIndex)
            val db = displayValues[binIndex]
            // Level above the reference, as a fraction of the span. With reference -60, value -50
            // and span 20, this is 10/20 = 0.5. Values below the reference become 0.
            val normalized = ((db - sideReferenceDb).coerceAtLeast(0.0) / spanDb)
                .coerceIn(0.0, 1.0)
                .toFloat()

            // Uses the band passed to this call, which shadows the fields set by setBand; the
            // inclusive test is baked into the row's colours.
            val inBand = hz >= bandStartHz && hz <= bandEndHz
            rowPixels[px] = mapColor(normalized, inBand)
        }

        // Scrolling must happen before the write, otherwise the new row would be copied down and
        // appear twice.
        scrollDownByOne(bitmap)
        bitmap.setPixels(rowPixels, 0, width, 0, 0, width, 1)
        postInvalidateOnAnimation()
    }

    /**
     * Reuses the bitmap while the width matches. A new bin count recycles the old bitmap and
     * starts from a background-filled one, so the history is lost.
     */
    private fun ensureBitmap(binCount: Int): Bitmap {
        val width = binCount.coerceAtLeast(2)
        val existing = historyBitmap
        if (existing != null && existing.width == width && existing.height == WATERFALL_ROWS) {
            return existing
        }

        existing?.recycle()
        val bitmap = Bitmap.createBitmap(width, WATERFALL_ROWS, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(backgroundColor)
        historyBitmap = bitmap
        rowPixels = IntArray(width)
        return bitmap
    }

    /**
     * Accepts the edges in either order. Only the overlay lines read these fields.
     */
    fun setBand(startHz: Double, endHz: Double) {
        bandStartHz = min(startHz, endHz)
        bandEndHz = max(startHz, endHz)
        postInvalidateOnAnimation()
    }

    /**
     * Only rows written after a change use the new span; existing rows keep their colours because
     * they are already in the bitmap.
     */
    var intensity: Double
        get() = intensityScale
        set(value) {
            val next = value.coerceIn(INTENSITY_MIN, INTENSITY_MAX)
            if (next == intensityScale) {
                return
            }
            intensityScale = next
            postInvalidateOnAnimation()
        }

    private fun computeSpanDb(intensity: Double): Double {
        val clamped = intensity.coerceIn(INTENSITY_MIN, INTENSITY_MAX)
        return SPAN_DB_AT_UNITY - SPAN_SHIFT_PER_DECADE * log10(clamped)
    }

    /**
     * Disconnecting clears the history; connecting changes nothing.
     */
    fun setConnected(connected: Boolean) {
        if (!connected) {
            clear()
        }
    }

    /**
     * Keeps the bitmap size. Smoothing restarts from the next frame without blending with old
     * data.
     */
    fun clear() {
        historyBitmap?.eraseColor(backgroundColor)
        smoothedSpectrumDb = doubleArrayOf()
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w > 0 && h > 0) {
            postInvalidateOnAnimation()
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(backgroundColor)

        // Nothing besides the background is drawn until the first spectrum creates the bitmap.
        val bmp = historyBitmap ?: return
        val padding = 6f * density
        // The bottom 14 dp below the chart are left for the frequency labels.
        val chartRect = RectF(
            padding,
            padding,
            width - padding,
            height - padding - 14f * density,
        )
        if (chartRect.width() <= 0f || chartRect.height() <= 0f) {
            return
        }
        lastChartRect = chartRect

        drawWaterfallStretched(canvas, bmp, chartRect)
        drawBandOverlay(canvas, chartRect)
        drawBorder(canvas, chartRect)
        drawFrequencyLabels(canvas, chartRect)
    }

    private fun drawWaterfallStretched(canvas: Canvas, bmp: Bitmap, chartRect: RectF) {
        val nyquist = sampleRateHz / 2.0
        val (vs, ve) = visibleRange()
        if (nyquist <= 0) {
            canvas.drawBitmap(bmp, null, chartRect, bitmapPaint)
            return
        }
        val w = bmp.width
        val h = bmp.height
        // Maps the visible range to bitmap columns. Example: width 1024, Nyquist 22050, visible
        // 5000–13000 Hz gives columns 232 to 603. The source is always at least one column wide.
        val srcLeft = (vs / nyquist * w).toInt().coerceIn(0, w - 1)
        val srcRight = (ve / nyquist * w).toInt().coerceIn(srcLeft + 1, w)
        val src = Rect(srcLeft, 0, srcRight, h)
        canvas.drawBitmap(bmp, src, chartRect, bitmapPaint)
    }

    /**
     * Copies rows 0 to h-2 into rows 1 to h-1 through a temporary array; the previous bottom row
     * is discarded.
     */
    private fun scrollDownByOne(bmp: Bitmap) {
        val width = bmp.width
        val height = bmp.height
        if (height < 2) {
            return
        }
        val pixels = IntArray(width * (height - 1))
        bmp.getPixels(pixels, 0, width, 0, 0, width, height - 1)
        bmp.setPixels(pixels, 0, width, 0, 1, width, height - 1)
    }

    private fun drawBandOverlay(canvas: Canvas, chartRect: RectF) {
        val (vs, ve) = visibleRange()
        val range = max(1.0, ve - vs)
        // Both edges are clamped to the chart. A band entirely outside the view collapses onto one
        // edge, and the right <= left check then skips it.
        val left = chartRect.left + chartRect.width() * ((bandStartHz - vs) / range).coerceIn(0.0, 1.0).toFloat()
        val right = chartRect.left + chartRect.width() * ((bandEndHz - vs) / range).coerceIn(0.0, 1.0).toFloat()
        if (right <= left) {
            return
        }
        canvas.drawLine(left, chartRect.top, left, chartRect.bottom, bandLinePaint)
        canvas.drawLine(right, chartRect.top, right, chartRect.bottom, bandLinePaint)
    }

    private fun drawBorder(canvas: Canvas, chartRect: RectF) {
        val radius = 6f * density
        canvas.drawRoundRect(chartRect, radius, radius, borderPaint)
    }

    private fun drawFrequencyLabels(canvas: Canvas, chartRect: RectF) {
        val (vs, ve) = visibleRange()
        // Font ascent is negative, so subtracting it places the top of the text 10 dp below the
        // chart.
        val baseline = chartRect.bottom + 10f * density - labelPaint.fontMetrics.ascent
        canvas.drawText(formatFreq(vs, ve), chartRect.left, baseline, labelPaint)
        // The end label is formatted with the same reference as the others, so all labels share
        // one format.
        canvas.drawText(formatFreq(ve, ve), chartRect.right, baseline, labelPaint)
        for (tick in niceTicks(vs, ve)) {
            val fraction = ((tick - vs) / (ve - vs)).toFloat()
            val x = chartRect.left + chartRect.width() * fraction
            canvas.drawText(formatFreq(tick, ve), x, baseline, labelPaint)
        }
    }

    /**
     * Aims for about four intervals, using the first fixed step at least that large. Example:
     * 0–22050 Hz gives a step of 5512.5, then tickStep 10000 and ticks at 10000 and 20000. Ticks
     * within 5% of a step from either edge are skipped because the edge labels already sit there.
     */
    private fun niceTicks(vs: Double, ve: Double): List<Double> {
        val range = ve - vs
        if (range <= 0) {
            return emptyList()
        }
        val step = range / 4.0
        val candidates = doubleArrayOf(100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0)
        val tickStep = candidates.firstOrNull { it >= step } ?: 10000.0
        var tick = ceil(vs / tickStep) * tickStep
        val ticks = mutableListOf<Double>()
        while (tick < ve - tickStep * 0.05) {
            if (tick > vs + tickStep * 0.05) {
                ticks.add(tick)
            }
            tick += tickStep
        }
        return ticks
    }

    /**
     * When the reference is under 8 kHz, values get one decimal place; otherwise kHz are truncated
     * to a whole number, so 5500 Hz against 22050 Hz shows as "5k".
     */
    private fun formatFreq(hz: Double, refHz: Double): String {
        val khz = hz / 1000.0
        return when {
            hz <= 0 -> "0"
            refHz / 1000.0 < 8 -> String.format("%.1fk", khz)
            else -> "${khz.toInt()}k"
        }
    }

    /**
     * Below 0.12 the pixel matches the background; from 0.12 to 0.35 it uses one dim ramp; above
     * that, in-band pixels use a separate ramp from out-of-band ones. Each ramp grows brighter as
     * t rises.
     */
    private fun mapColor(normalized: Float, inBand: Boolean): Int {
        val t = normalized.coerceIn(0f, 1f)
        if (t < 0.12f) {
            return backgroundColor
        }
        if (t < 0.35f) {
            val r = 22
            val g = (72 + t * 85).toInt()
            val b = (92 + t * 70).toInt()
            return Color.rgb(r, g, b)
        }
        if (inBand) {
            val r = (168 + t * 54).toInt()
            val g = (146 + t * 48).toInt()
            val b = (90 + t * 26).toInt()
            return Color.rgb(r, g, b)
        }
        val r = 40
        val g = (110 + t * 64).toInt()
        val b = (112 + t * 54).toInt()
        return Color.rgb(r, g, b)
    }

    /**
     * An exponential average over time, then a 5-tap [1,2,3,2,1] average across bins. Near the
     * edges the missing taps are dropped and the weights renormalised: bin 0 uses weights 3, 2, 1
     * over a sum of 6.
     */
    private fun smoothSpectrum(values: DoubleArray): DoubleArray {
        if (smoothedSpectrumDb.size != values.size) {
            // On the first frame or after a change in bin count, the average starts from the raw
            // values without blending.
            smoothedSpectrumDb = values.copyOf()
        } else {
            for (i in values.indices) {
                smoothedSpectrumDb[i] =
                    TEMPORAL_SMOOTH_ALPHA * smoothedSpectrumDb[i] +
                        (1.0 - TEMPORAL_SMOOTH_ALPHA) * values[i]
            }
        }

        val spatial = DoubleArray(values.size)
        for (i in values.indices) {
            var sum = 0.0
            var weightSum = 0.0
            for (offset in -2..2) {
                val index = i + offset
                if (index !in values.indices) {
                    continue
                }
                val weight = when (offset) {
                    0 -> 3.0
                    -1, 1 -> 2.0
                    else -> 1.0
                }
                sum += smoothedSpectrumDb[index] * weight
                weightSum += weight
            }
            spatial[i] = sum / max(1.0, weightSum)
        }
        return spatial
    }
}
