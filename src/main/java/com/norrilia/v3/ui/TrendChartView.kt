package com.norrilia.v3.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.norrilia.v3.R
import com.norrilia.v3.TrendBuffer
import com.norrilia.v3.UsbBus
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * Live trend chart of the per-packet peak sensitivity ratio on a log10 axis,
 * with the knock threshold drawn as a draggable dashed line on the same axis.
 *
 * KS2 mode: the KS2 peak ratio is drawn as a second line, together with its
 * own threshold line.
 *
 * Pinch zoom + pan ([ChartGestureController]): X-axis = time window width;
 * Y-axis = log-ratio span. Releasing an X pan springs the view back to "now";
 * double-tap resets zoom and pan. A per-vsync animation tick keeps the chart
 * redrawing until [onDetachedFromWindow].
 */
class TrendChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    interface Listener {
        /** Fired during a threshold drag. [isDragging] is true while the finger
         *  is still down; false on release. */
        fun onThresholdChanged(newThreshold: Float, isDragging: Boolean)
    }

    var listener: Listener? = null

    // ── Paints ────────────────────────────────────────────────────────────
    private val density = context.resources.displayMetrics.density
    private fun sp(s: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, s, context.resources.displayMetrics)

    private val colorBg          = ContextCompat.getColor(context, R.color.scope_background)
    private val colorGrid        = ContextCompat.getColor(context, R.color.scope_grid)
    private val colorGridStrong  = ContextCompat.getColor(context, R.color.scope_grid_strong)
    private val colorRatio       = ContextCompat.getColor(context, R.color.channel_ks1)
    private val colorKs2         = ContextCompat.getColor(context, R.color.channel_ks2)
    private val colorThreshold   = ContextCompat.getColor(context, R.color.channel_ks1)
    private val colorTextSecondary = ContextCompat.getColor(context, R.color.text_muted)
    private val colorTextPrimary   = ContextCompat.getColor(context, R.color.text_primary)

    private val bgPaint = Paint().apply { color = colorBg }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorGrid; style = Paint.Style.STROKE; strokeWidth = density * 0.8f
    }
    private val gridStrongPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorGridStrong; style = Paint.Style.STROKE; strokeWidth = density * 1f
    }
    private val ratioLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorRatio; style = Paint.Style.STROKE
        strokeWidth = density * 2.8f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val ks2LinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorKs2; style = Paint.Style.STROKE
        strokeWidth = density * 2.8f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val thresholdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorThreshold; style = Paint.Style.STROKE
        strokeWidth = density * 1.8f
        pathEffect = DashPathEffect(floatArrayOf(density * 10f, density * 6f), 0f)
    }
    // Faint translucent twin of the threshold line for the KS2 channel — only
    // drawn in ks2Enabled mode.
    private val ks2ThresholdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorKs2; style = Paint.Style.STROKE
        strokeWidth = density * 1.4f
        alpha = (255 * 0.67f).toInt()
        pathEffect = DashPathEffect(floatArrayOf(density * 6f, density * 6f), 0f)
    }
    private val thresholdGripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorThreshold; style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp(10f); color = colorTextSecondary
    }

    // Chart-local legend: a filled swatch per series in its line color, and a
    // dash swatch for the threshold matching the dashed threshold line.
    private val legendChipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val legendDashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorTextSecondary; style = Paint.Style.STROKE
        strokeWidth = density * 1.8f
        pathEffect = DashPathEffect(floatArrayOf(density * 8f, density * 5f), 0f)
    }
    private val legendTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp(11f); color = colorTextPrimary
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        letterSpacing = 0.04f
    }

    // Small-caps corner title.
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp(11f); color = colorTextSecondary
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        letterSpacing = 0.15f
    }

    private val pathBuf = Path()

    // ── Pan / zoom (driven by ChartGestureController) ─────────────────────
    /** X zoom multiplier (window-width span). 1.0 = baseline. */
    private var xZoom = 1f
    /** Pan offset in ms: 0 = follow now (tail). Negative = scrolled back. */
    private var xPanMs: Long = 0L
    /** Y zoom = divisor of the auto-fit log span. 1.0 = auto-fit span. */
    private var yZoom = 1f
    /** Y pan in log10 space, relative to the auto-fit midpoint. */
    private var yPanLog = 0.0

    // ── Magnet spring ─────────────────────────────────────────────────────
    private var magnetSpringAnimator: ValueAnimator? = null

    private fun cancelMagnetSpring() { magnetSpringAnimator?.cancel() }

    /**
     * Animate the X pan back to 0 (the "now" anchor) so the chart resumes
     * tailing the live/replay trace. Duration scales with the square root of
     * how many windows the view has been scrolled, clamped to
     * [MAGNET_MIN_DURATION_MS, MAGNET_MAX_DURATION_MS].
     */
    private fun startMagnetSpring() {
        if (xPanMs == 0L) return
        cancelMagnetSpring()
        val startPan = xPanMs.toDouble()
        val winMs = effectiveWindowMs().toDouble().coerceAtLeast(1.0)
        val normalizedDistance = (abs(xPanMs).toDouble() / winMs).coerceAtMost(9.0)
        val duration = (MAGNET_BASE_DURATION_MS * Math.sqrt(normalizedDistance))
            .toLong().coerceIn(MAGNET_MIN_DURATION_MS, MAGNET_MAX_DURATION_MS)
        magnetSpringAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { anim ->
                xPanMs = (startPan * (anim.animatedValue as Float)).toLong()
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                private var canceled = false
                override fun onAnimationEnd(animation: Animator) {
                    // A cancel (a new touch) ends the animator too; the pan then stays where it is.
                    if (canceled) return
                    xPanMs = 0L
                    magnetSpringAnimator = null
                    invalidate()
                }
                override fun onAnimationCancel(animation: Animator) {
                    canceled = true
                    magnetSpringAnimator = null
                }
            })
            start()
        }
    }

    // ── Threshold drag hit-testing ────────────────────────────────────────
    private var thresholdDragActive = false

    // Plot rect handed to ChartGestureController for hit-testing.
    private val plotRectCache = RectF()

    // Last frame's plot geometry — used to place the grip and to map a drag-y
    // back to a ratio value between frames.
    private var lastPlotLeft = 0f
    private var lastPlotRight = 0f   // right edge of the plot area (grip anchor)
    private var lastPlotTop = 0f
    private var lastPlotBottom = 0f
    private var lastYMinLog = 0.0
    private var lastYMaxLog = 1.0

    // Live touch X pan (set by callbacks.onPanX during the gesture, committed to
    // xPanMs by onPanReleased / onMultiTouchStart).
    private var panHoldAnchorMs: Long? = null
    private var panHoldOffsetMs = 0L

    private val gestureController = ChartGestureController(context, this, object : ChartGestureController.Callbacks {
        override fun chartRect(): RectF = plotRectCache

        override fun onZoomX(factor: Float, focusFraction: Float) {
            cancelMagnetSpring()
            val oldWin = effectiveWindowMs().toDouble()
            val newZoom = (xZoom * factor).coerceIn(MIN_X_ZOOM, MAX_X_ZOOM)
            if (newZoom == xZoom) return
            xZoom = newZoom
            // Anchor the time under the focus point so the pinch center stays put.
            val newWin = effectiveWindowMs().toDouble()
            xPanMs = clampPanMs((xPanMs + oldWin * (focusFraction - 1.0) - (focusFraction - 1.0) * newWin).toLong())
            invalidate()
        }

        override fun onZoomY(factor: Float, focusFraction: Float) {
            cancelMagnetSpring()
            val range = autoFitRangeLogFrom(TrendBuffer.snapshot())
            val autoSpan = range.second - range.first
            val autoCenter = (range.first + range.second) / 2.0
            val oldYSpan = (autoSpan / yZoom).coerceIn(MIN_Y_SPAN_LOG, MAX_Y_SPAN_LOG)
            val yCenterLog = autoCenter + yPanLog
            val focusLogTop = yCenterLog + oldYSpan / 2.0
            val focusLogY = focusLogTop - (focusFraction.toDouble()) * oldYSpan
            val newZoom = (yZoom * factor).coerceIn(MIN_Y_ZOOM, MAX_Y_ZOOM)
            if (newZoom == yZoom) return
            yZoom = newZoom
            val ySpan = (autoSpan / yZoom).coerceIn(MIN_Y_SPAN_LOG, MAX_Y_SPAN_LOG)
            val newYCenterLog = focusLogY + focusFraction * ySpan - ySpan / 2.0
            yPanLog = newYCenterLog - autoCenter
            invalidate()
        }

        override fun onPanX(deltaFraction: Float) {
            cancelMagnetSpring()
            if (panHoldAnchorMs == null) {
                panHoldAnchorMs = clockMs()
                panHoldOffsetMs = xPanMs
            }
            val shiftMs = (-deltaFraction.toDouble() * effectiveWindowMs()).toLong()
            val newWithHold = clampPanMs(panHoldOffsetMs + shiftMs)
            if (newWithHold == panHoldOffsetMs) return
            panHoldOffsetMs = newWithHold
            invalidate()
        }

        override fun onPanY(deltaFraction: Float) {
            cancelMagnetSpring()
            val range = autoFitRangeLogFrom(TrendBuffer.snapshot())
            val autoSpan = range.second - range.first
            val ySpan = (autoSpan / yZoom).coerceIn(MIN_Y_SPAN_LOG, MAX_Y_SPAN_LOG)
            val newPan = yPanLog + deltaFraction.toDouble() * ySpan
            if (newPan == yPanLog) return
            yPanLog = newPan
            invalidate()
        }

        override fun onPanReleased() {
            val anchor = panHoldAnchorMs
            if (anchor != null) {
                val now = clockMs()
                xPanMs = clampPanMs(anchor + panHoldOffsetMs - now)
                panHoldAnchorMs = null
                panHoldOffsetMs = 0L
            }
            // Always spring back to the present after a pan.
            startMagnetSpring()
        }

        override fun onResetZoom() {
            resetZoom()
        }

        override fun onSingleFingerClaim(x: Float, y: Float): Boolean {
            // Threshold grip takes over only when the gesture starts near the
            // grip; anywhere else the controller handles the gesture. Disabled
            // while replaying.
            if (replayThreshold != null) return false
            val gripCenter = thresholdGripCentre()
            if (gripCenter != null) {
                val dx = x - gripCenter.first
                val dy = y - gripCenter.second
                val r = GRIP_HIT_RADIUS_DP * density
                if (dx * dx + dy * dy <= r * r) {
                    thresholdDragActive = true
                    val newThreshold = yToValue(y)
                        .toFloat().coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
                    listener?.onThresholdChanged(newThreshold, true)
                    invalidate()
                    return true
                }
            }
            return false
        }

        override fun onClaimedSingleFingerEvent(event: MotionEvent) {
            if (thresholdDragActive) handleThresholdDragEvent(event)
        }

        override fun onMultiTouchStart() {
            thresholdDragActive = false
            // Pinch means zoom — commit any pending pan hold into xPanMs.
            val anchor = panHoldAnchorMs
            if (anchor != null) {
                val now = clockMs()
                xPanMs = clampPanMs(anchor + panHoldOffsetMs - now)
                panHoldAnchorMs = null
                panHoldOffsetMs = 0L
            }
        }
    }, true)
    // ── Animation tick: redraw once per vsync linked to the animation clock ──
    private val tickRunnable = object : Runnable {
        override fun run() {
            invalidate()
            postOnAnimation(this)
        }
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postOnAnimation(tickRunnable)
    }
    override fun onDetachedFromWindow() {
        removeCallbacks(tickRunnable)
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        gestureController.onTouchEvent(event)

    private fun handleThresholdDragEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val newValue = yToValue(event.y)
                    .toFloat().coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
                listener?.onThresholdChanged(newValue, true)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val finalValue = yToValue(event.y)
                    .toFloat().coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
                thresholdDragActive = false
                listener?.onThresholdChanged(finalValue, false)
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                thresholdDragActive = false
                invalidate()
            }
        }
    }

    /**
     * Clamp a pan value to a safe range — pan can be negative (scrolled into
     * the past, at most until the window starts 60 s back) or zero (following
     * "now") only; positive would shoot past the live trace.
     */
    private fun clampPanMs(panMs: Long): Long =
        panMs.coerceIn((effectiveWindowMs() - TrendBuffer.MAX_HISTORY_MS).coerceAtMost(0L), 0L)

    /** Double-tap: reset zoom + restore default window + auto-fit Y + drop pan anchor. */
    fun resetZoom() {
        cancelMagnetSpring()
        panHoldAnchorMs = null
        panHoldOffsetMs = 0L
        xZoom = 1f; xPanMs = 0L
        yZoom = 1f; yPanLog = 0.0
        invalidate()
    }

    /** Restart the per-vsync tick and redraw this frame. */
    fun kickAnimationTick() {
        removeCallbacks(tickRunnable)
        postOnAnimation(tickRunnable)
        invalidate()
    }

    // Replay overrides (null otherwise): a non-null clock replaces the live
    // uptime clock as the window end; a non-null threshold replaces the live
    // threshold and hides the drag grip. Setting either repaints immediately.
    var replayClockMs: Long? = null
        set(v) { field = v; invalidate() }
    var replayThreshold: Float? = null
        set(v) { field = v; invalidate() }
    private fun effectiveThreshold(): Float =
        replayThreshold ?: UsbBus.knockThresholdRatio
    private val replaying get() = replayClockMs != null
    /** The chart's clock: the replay clock when replaying, else the live uptime clock. */
    private fun clockMs(): Long = replayClockMs ?: SystemClock.uptimeMillis()
    /** Right-edge time of the drawn window: the live uptime clock normally, or
     *  the replay clock when replaying. Single source of truth so the plot and
     *  its axis labels scroll together. */
    private fun windowEndMs(): Long {
        // While the view is panned, the window-end tracks the hold anchor rather
        // than the wall clock. That keeps the data stationary under the finger.
        val anchor = panHoldAnchorMs
        if (anchor != null) return anchor + panHoldOffsetMs
        // Stick to replay clock if active; else track wall clock + apply pan.
        return clockMs() + xPanMs
    }

    // ── Draw ──────────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // Small-caps corner title + series legend occupy the top band above the
        // plot; the plot starts below the legend row.
        val titleBaseline = sp(14f)
        canvas.drawText("TREND", 12f * density, titleBaseline, titlePaint)
        val legendBaseline = titleBaseline + sp(18f)
        drawLegend(canvas, 12f * density, legendBaseline)

        // Plot area insets — room for the axis labels.
        val padLeft   = 28f * density
        val padRight  = 6f * density
        val padBottom = 22f * density

        val plotLeft   = padLeft
        val plotRight  = w - padRight
        val plotTop    = legendBaseline + sp(10f)
        val plotBottom = h - padBottom
        if (plotRight - plotLeft <= 1f || plotBottom - plotTop <= 1f) return

        // Cache the plot bounds so the drag handler can map touch-Y back to a
        // ratio value between frames.
        lastPlotLeft = plotLeft
        lastPlotRight = plotRight
        lastPlotTop = plotTop
        lastPlotBottom = plotBottom
        plotRectCache.set(plotLeft, plotTop, plotRight, plotBottom)

        // Use a single coherent snapshot for the whole frame so series + range
        // derived from it agree, avoiding partial refreshes when the producer
        // thread updates concurrently.
        val snap = TrendBuffer.snapshot()
        val (yMinLog, yMaxLog) = computeYRangeLog(snap)
        lastYMinLog = yMinLog
        lastYMaxLog = yMaxLog

        drawGrid(canvas, plotLeft, plotTop, plotRight, plotBottom, yMinLog, yMaxLog)
        drawThresholdLine(canvas, plotLeft, plotTop, plotRight, plotBottom, yMinLog, yMaxLog)
        if (UsbBus.ks2Enabled) {
            drawKs2ThresholdLine(canvas, plotLeft, plotTop, plotRight, plotBottom, yMinLog, yMaxLog)
        }
        drawSeries(canvas, snap, plotLeft, plotTop, plotRight, plotBottom, yMinLog, yMaxLog)
        drawAxisLabels(canvas, snap, plotLeft, plotTop, plotRight, plotBottom, yMinLog, yMaxLog)

        // Plot border last so it sits ON TOP of the grid + series.
        canvas.drawRect(plotLeft, plotTop, plotRight, plotBottom, gridStrongPaint)
    }

    /** Swatch+label entries in the top band — the ratio (KS1) line and the
     *  threshold line; in KS2 mode an extra entry adds the KS2 line. */
    private fun drawLegend(canvas: Canvas, leftX: Float, baselineY: Float) {
        val swatchW = 14f * density
        val swatchH = 6f * density
        val gap = 18f * density
        val labelGap = 6f * density
        val ks2Mode = UsbBus.ks2Enabled
        var x = leftX

        fun swatch(paint: Paint) {
            canvas.drawRect(x, baselineY - swatchH, x + swatchW, baselineY, paint)
            x += swatchW + labelGap
        }
        fun label(text: String) {
            canvas.drawText(text, x, baselineY, legendTextPaint)
            x += legendTextPaint.measureText(text) + gap
        }

        legendChipPaint.color = colorRatio
        swatch(legendChipPaint)
        label(if (ks2Mode) "KS1" else "ratio")
        if (ks2Mode) {
            legendChipPaint.color = colorKs2
            swatch(legendChipPaint)
            label("KS2")
        }
        canvas.drawLine(x, baselineY - swatchH / 2f, x + swatchW, baselineY - swatchH / 2f, legendDashPaint)
        x += swatchW + labelGap
        canvas.drawText("threshold", x, baselineY, legendTextPaint)
    }

    // ── Range / scale helpers ─────────────────────────────────────────────

    private fun effectiveWindowMs(): Long {
        return (DEFAULT_WINDOW_MS / xZoom).toLong().coerceIn(MIN_WINDOW_MS, TrendBuffer.MAX_HISTORY_MS)
    }

    /**
     * Auto-fit log10 Y bounds for the visible window: starts from the default
     * [DEFAULT_Y_MIN]..[DEFAULT_Y_MAX] envelope, widened to include the
     * thresholds and every finite positive sample, clamped to
     * [Y_FLOOR]..[Y_CEILING], padded by a quarter decade and kept at least one
     * decade tall. Zoom and pan are not applied here.
     */
    private fun autoFitRangeLogFrom(snap: List<TrendBuffer.Sample>): Pair<Double, Double> {
        var minV = DEFAULT_Y_MIN
        var maxV = DEFAULT_Y_MAX

        // Include the threshold in the envelope so the line is always visible
        // even when it's far from the data range.
        val threshold = effectiveThreshold()
        if (threshold > 0f) {
            minV = minOf(minV, threshold.toDouble())
            maxV = maxOf(maxV, threshold.toDouble())
        }
        // Keep the faint KS2 threshold line in the envelope too so it stays on
        // screen — only in KS2 mode.
        val ks2Mode = UsbBus.ks2Enabled
        if (ks2Mode) {
            val ks2Threshold = UsbBus.knockThresholdRatioKs2
            if (ks2Threshold > 0f) {
                minV = minOf(minV, ks2Threshold.toDouble())
                maxV = maxOf(maxV, ks2Threshold.toDouble())
            }
        }

        val now = windowEndMs()
        val winMs = effectiveWindowMs()
        for (s in snap) {
            if (s.tMs < now - winMs || s.tMs > now) continue
            if (!s.peakRatio.isInfinite() && !s.peakRatio.isNaN() && s.peakRatio > 0) {
                if (s.peakRatio < minV) minV = s.peakRatio.toDouble()
                if (s.peakRatio > maxV) maxV = s.peakRatio.toDouble()
            }
            if (ks2Mode && !s.ks2PeakRatio.isInfinite() &&
                !s.ks2PeakRatio.isNaN() && s.ks2PeakRatio > 0) {
                if (s.ks2PeakRatio < minV) minV = s.ks2PeakRatio.toDouble()
                if (s.ks2PeakRatio > maxV) maxV = s.ks2PeakRatio.toDouble()
            }
        }

        // Clamp to [Y_FLOOR, Y_CEILING]; pad a quarter-decade headroom so the
        // top line isn't jammed against the border. A degenerate flat range gets
        // a decade above the minimum.
        if (minV < Y_FLOOR) minV = Y_FLOOR
        if (maxV > Y_CEILING) maxV = Y_CEILING
        if (maxV <= minV) maxV = minV * 10.0

        val minLog = log10(minV)
        val maxLog = log10(maxV)
        val pad = 0.25
        val paddedMin = minLog - pad
        val paddedMax = maxLog + pad
        // Guarantee a minimum log span so the axis is never zero-height even
        // when all data is at the same value.
        val center = (paddedMin + paddedMax) / 2.0
        val safeMin = if (paddedMax - paddedMin < 1.0) center - 0.5 else paddedMin
        val safeMax = if (paddedMax - paddedMin < 1.0) center + 0.5 else paddedMax
        val clampedMin = if (safeMin < log10(Y_FLOOR)) log10(Y_FLOOR) else safeMin
        val clampedMax = if (safeMax > log10(Y_CEILING)) log10(Y_CEILING) else safeMax
        return clampedMin to clampedMax
    }

    /** Auto-fit range with the pinch-zoom Y-span divisor and Y-pan applied. */
    private fun computeYRangeLog(snap: List<TrendBuffer.Sample>): Pair<Double, Double> {
        val (autoMin, autoMax) = autoFitRangeLogFrom(snap)
        if (yZoom == 1f && yPanLog == 0.0) return autoMin to autoMax
        // Apply Y-zoom: shrink/grow the span around the center.
        val autoCenter = (autoMin + autoMax) / 2.0
        val ySpan = ((autoMax - autoMin) / yZoom).coerceIn(MIN_Y_SPAN_LOG, MAX_Y_SPAN_LOG)
        // Apply Y-pan: shift the centre of the visible window.
        var outMin = autoCenter + yPanLog - ySpan / 2.0
        var outMax = autoCenter + yPanLog + ySpan / 2.0
        val floorLog = log10(Y_FLOOR)
        val ceilingLog = log10(Y_CEILING)
        // Shift rather than clamp when pushed past the floor/ceiling so the span
        // isn't collapsed.
        if (outMin < floorLog) {
            outMax += floorLog - outMin
            outMin = floorLog
        }
        if (outMax > ceilingLog) {
            outMin -= outMax - ceilingLog
            outMax = ceilingLog
        }
        return outMin to outMax
    }

    // ── Grid ──────────────────────────────────────────────────────────────

    /**
     * Horizontal gridlines at 1/2/5 ratio×10^k marks + vertical time gridlines
     * at nice picker steps.
     */
    private fun drawGrid(
        canvas: Canvas, plotLeft: Float, plotTop: Float, plotRight: Float, plotBottom: Float,
        yMinLog: Double, yMaxLog: Double
    ) {
        val subMarks = doubleArrayOf(1.0, 2.0, 5.0)
        val firstDecade = floor(yMinLog).toInt() - 1
        val lastDecade = ceil(yMaxLog).toInt() + 1
        for (k in firstDecade..lastDecade) {
            val decadeBase = 10.0.pow(k)
            for (m in subMarks) {
                val v = m * decadeBase
                val lv = log10(v)
                if (lv < yMinLog || lv > yMaxLog) continue
                val y = valueLogToY(lv, plotTop, plotBottom, yMinLog, yMaxLog)
                val paint = if (m == 1.0) gridStrongPaint else gridPaint
                canvas.drawLine(plotLeft, y, plotRight, y, paint)
            }
        }
        // Vertical gridlines — pick the smallest step >= WIN/6 from
        // {100ms, 250ms, 500ms, 1s, 2.5s, 5s, 10s, 15s, 30s, 60s} so every
        // window width produces a readable count (~6 gridlines).
        val win = effectiveWindowMs()
        val plotW = plotRight - plotLeft
        run {
            val targetLines = 6.0
            val targetStep = win / targetLines
            val candidates = doubleArrayOf(100.0, 250.0, 500.0, 1_000.0, 2_500.0, 5_000.0, 10_000.0, 15_000.0, 30_000.0, 60_000.0)
            val step = candidates.firstOrNull { it >= targetStep } ?: candidates.last()
            var k = 1
            val maxLines = (win.toDouble() / step).toInt().coerceAtLeast(1)
            while (k <= maxLines) {
                val ageMs = k * step
                if (ageMs >= win) break
                val x = plotRight - (ageMs / win.toDouble()).toFloat() * plotW
                canvas.drawLine(x, plotTop, x, plotBottom, gridPaint)
                k++
            }
        }
    }

    // ── Threshold line ────────────────────────────────────────────────────

    private fun drawThresholdLine(
        canvas: Canvas, plotLeft: Float, plotTop: Float, plotRight: Float, plotBottom: Float,
        yMinLog: Double, yMaxLog: Double
    ) {
        val threshold = effectiveThreshold()
        if (threshold <= 0f) return
        val tLog = log10(threshold.toDouble())
        if (tLog < yMinLog || tLog > yMaxLog) return
        val y = valueLogToY(tLog, plotTop, plotBottom, yMinLog, yMaxLog)
        canvas.drawLine(plotLeft, y, plotRight, y, thresholdPaint)
        // Drag grip — skipped during replay, the line is not user-adjustable then.
        if (replayThreshold != null) return
        val r = (if (thresholdDragActive) 11f else 9f) * density
        canvas.drawCircle(plotRight - r - 2f * density, y, r, thresholdGripPaint)
    }

    /**
     * The faint translucent KS2 threshold line — only called in KS2 mode. A
     * plain line on the shared log axis with no grip (not draggable here).
     */
    private fun drawKs2ThresholdLine(
        canvas: Canvas, plotLeft: Float, plotTop: Float, plotRight: Float, plotBottom: Float,
        yMinLog: Double, yMaxLog: Double
    ) {
        val ks2Threshold = UsbBus.knockThresholdRatioKs2
        if (ks2Threshold <= 0f) return
        val tLog = log10(ks2Threshold.toDouble())
        if (tLog < yMinLog || tLog > yMaxLog) return
        val y = valueLogToY(tLog, plotTop, plotBottom, yMinLog, yMaxLog)
        canvas.drawLine(plotLeft, y, plotRight, y, ks2ThresholdPaint)
    }

    /** The grip centre in absolute screen coords, mirroring the geometry
     *  [drawThresholdLine] actually draws (WITH the 2dp right-edge inset) so the
     *  hit-test matches what's on screen. Null if off-plot / flat range. */
    private fun thresholdGripCentre(): Pair<Float, Float>? {
        val y = thresholdLineY() ?: return null
        return (lastPlotRight - 9f * density - 2f * density) to y
    }

    // ── Series ────────────────────────────────────────────────────────────

    /**
     * The sensitivity-ratio trace over the effective window, drawn as a
     * smoothed stroke on the log axis; in KS2 mode the KS2 peak ratio is drawn
     * as a second line.
     */
    private fun drawSeries(
        canvas: Canvas, snap: List<TrendBuffer.Sample>,
        plotLeft: Float, plotTop: Float, plotRight: Float, plotBottom: Float,
        yMinLog: Double, yMaxLog: Double
    ) {
        if (snap.size < 2) return
        val now = windowEndMs()
        val win = effectiveWindowMs()
        val plotW = plotRight - plotLeft
        // Window ends at the effective "now" — live clock normally, the replay
        // clock when replaying.
        val visibleSamples = snap.filter { it.tMs in (now - win)..now }
        if (visibleSamples.size < 2) return

        // Stroke pass — KS1 ratio.
        drawSmoothPath(canvas, visibleSamples, ratioLinePaint, plotLeft, plotTop, plotRight, plotBottom,
            yMinLog, yMaxLog, now, win.toFloat(), plotW) { it.peakRatio.toDouble() }

        // KS2 overlay — second ratio line, KS2 mode only, on the same log axis.
        // Only finite positive KS2 samples are plotted; the path connects across
        // the skipped ones.
        if (UsbBus.ks2Enabled) {
            val ks2Samples = visibleSamples.filter { s ->
                val v = s.ks2PeakRatio
                !v.isInfinite() && !v.isNaN() && v > 0f
            }
            if (ks2Samples.size >= 2) {
                drawSmoothPath(canvas, ks2Samples, ks2LinePaint, plotLeft, plotTop, plotRight, plotBottom,
                    yMinLog, yMaxLog, now, win.toFloat(), plotW) { s ->
                    s.ks2PeakRatio.toDouble()
                }
            }
        }
    }

    private fun drawSmoothPath(
        canvas: Canvas, visible: List<TrendBuffer.Sample>, paint: Paint,
        plotLeft: Float, plotTop: Float, plotRight: Float, plotBottom: Float,
        yMinLog: Double, yMaxLog: Double, now: Long, win: Float, plotW: Float,
        valueOf: (TrendBuffer.Sample) -> Double
    ) {
        pathBuf.reset()
        var prevX = 0f; var prevY = 0f
        var havePrev = false
        for (s in visible) {
            val xAge = (now - s.tMs).coerceAtMost(win.toLong()).coerceAtLeast(0L)
            val x = plotRight - xAge.toFloat() / win * plotW
            val y = valueToY(valueOf(s), plotTop, plotBottom, yMinLog, yMaxLog)
            if (!havePrev) {
                pathBuf.moveTo(x, y); prevX = x; prevY = y; havePrev = true
                continue
            }
            val midX = (prevX + x) / 2f
            val midY = (prevY + y) / 2f
            pathBuf.quadTo(prevX, prevY, midX, midY)
            prevX = x; prevY = y
        }
        if (havePrev) pathBuf.lineTo(prevX, prevY)
        canvas.drawPath(pathBuf, paint)
    }

    // ── Axis labels ───────────────────────────────────────────────────────

    private fun drawAxisLabels(
        canvas: Canvas, snap: List<TrendBuffer.Sample>,
        plotLeft: Float, plotTop: Float, plotRight: Float, plotBottom: Float,
        yMinLog: Double, yMaxLog: Double
    ) {
        labelPaint.textAlign = Paint.Align.RIGHT
        labelPaint.color = colorTextSecondary
        val labelTextHeight = labelPaint.descent() - labelPaint.ascent()

        val firstDecade = floor(yMinLog).toInt()
        val lastDecade = ceil(yMaxLog).toInt()
        for (k in firstDecade..lastDecade) {
            if (k.toDouble() < yMinLog || k.toDouble() > yMaxLog) continue
            val y = valueLogToY(k.toDouble(), plotTop, plotBottom, yMinLog, yMaxLog)
            canvas.drawText(formatDecade(10.0.pow(k)), plotLeft - 4f * density, y + labelTextHeight * 0.35f, labelPaint)
        }

        // X-axis span label bottom-left; bottom-right shows how far the window
        // end lies in the past ("now" while following live or replaying).
        labelPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(formatWindow(effectiveWindowMs()), plotLeft, plotBottom + sp(14f), labelPaint)

        labelPaint.textAlign = Paint.Align.RIGHT
        val ageMs = if (replaying) 0L else SystemClock.uptimeMillis() - windowEndMs()
        val endLabel = if (ageMs < 50L) "now" else formatPastDelta(ageMs)
        canvas.drawText(endLabel, plotRight, plotBottom + sp(14f), labelPaint)

        // Per-channel latest peak-ratio readouts top-right, in the series colors.
        labelPaint.textAlign = Paint.Align.RIGHT
        val src: TrendBuffer.Sample? = snap.lastOrNull() ?: TrendBuffer.latest()
        if (src != null) {
            val ks2Mode = UsbBus.ks2Enabled
            labelPaint.color = colorRatio
            canvas.drawText("${if (ks2Mode) "KS1" else "ratio"} ${formatRatio(src.peakRatio)}",
                plotRight - 4f * density, plotTop + labelTextHeight, labelPaint)
            // KS2 — second readout under the first, only in KS2 mode.
            if (ks2Mode && !src.ks2PeakRatio.isInfinite() && !src.ks2PeakRatio.isNaN()) {
                labelPaint.color = colorKs2
                canvas.drawText("KS2 ${formatRatio(src.ks2PeakRatio)}",
                    plotRight - 4f * density, plotTop + labelTextHeight * 2.1f, labelPaint)
            }
            labelPaint.color = colorTextSecondary
        }
    }

    // ── Coordinate transforms (log scale) ────────────────────────────────

    private fun valueToY(v: Double, plotTop: Float, plotBottom: Float, yMinLog: Double, yMaxLog: Double): Float {
        if (v.isInfinite() || v.isNaN() || v <= 0.0) return plotBottom
        val vLog = log10(v).coerceIn(yMinLog, yMaxLog)
        return valueLogToY(vLog, plotTop, plotBottom, yMinLog, yMaxLog)
    }

    private fun valueLogToY(vLog: Double, plotTop: Float, plotBottom: Float, yMinLog: Double, yMaxLog: Double): Float {
        val t = (vLog - yMinLog) / max(yMaxLog - yMinLog, 1e-6)
        return (plotBottom - t * (plotBottom - plotTop)).toFloat()
    }

    private fun yToValue(yPx: Float): Double {
        val spanLog = max(lastYMaxLog - lastYMinLog, 1e-6)
        val h = lastPlotBottom - lastPlotTop
        if (h <= 0f) return UsbBus.knockThresholdRatio.toDouble()
        val t = ((lastPlotBottom - yPx) / h).coerceIn(0f, 1f)
        val vLog = lastYMinLog + t * spanLog
        return 10.0.pow(vLog)
    }

    /** Mirror of [drawThresholdLine]'s y computation so the drag hit-test aligns. */
    private fun thresholdLineY(): Float? {
        val threshold = effectiveThreshold()
        if (threshold <= 0f) return null
        if (lastPlotBottom <= lastPlotTop) return null
        val tLog = log10(threshold.toDouble())
        if (tLog < lastYMinLog || tLog > lastYMaxLog) return null
        return valueLogToY(tLog, lastPlotTop, lastPlotBottom, lastYMinLog, lastYMaxLog)
    }

    // ── Format helpers ────────────────────────────────────────────────────

    private fun formatRatio(v: Float): String = when {
        v.isInfinite() || v.isNaN() -> "—"
        v >= 100f -> String.format(Locale.US, "%.0f", v)
        v >= 10f  -> String.format(Locale.US, "%.1f", v)
        v >= 1f   -> String.format(Locale.US, "%.2f", v)
        else      -> String.format(Locale.US, "%.3f", v)
    }

    private fun formatDecade(v: Double): String = when {
        v >= 1000.0 -> String.format(Locale.US, "%.0fk", v / 1000.0)
        v >= 1.0    -> String.format(Locale.US, "%.0f", v)
        else        -> String.format(Locale.US, "%.2f", v)
    }

    private fun formatWindow(ms: Long): String = when {
        ms >= 60_000L -> String.format(Locale.US, "-%dm", ms / 60_000L)
        ms >= 1_000L  -> String.format(Locale.US, "-%ds", ms / 1_000L)
        else          -> String.format(Locale.US, "-%dms", ms)
    }

    private fun formatPastDelta(deltaMs: Long): String = when {
        deltaMs >= 60_000L -> String.format(Locale.US, "-%dm", deltaMs / 60_000L)
        deltaMs >= 1_000L  -> String.format(Locale.US, "-%ds", deltaMs / 1_000L)
        else               -> String.format(Locale.US, "-%dms", deltaMs)
    }

    companion object {
        /** Baseline X window width at zoom 1.0. */
        private const val DEFAULT_WINDOW_MS = 8000L
        /** Auto-fit lower envelope before data/thresholds widen it. */
        private const val DEFAULT_Y_MIN = 1.0
        /** Y ceiling the auto-fit and zoomed ranges are capped to. */
        private const val Y_CEILING = 100_000.0
        /** Y floor the auto-fit and zoomed ranges are kept above. */
        private const val Y_FLOOR = 0.1
        /** Auto-fit upper envelope before data/thresholds widen it. */
        private const val DEFAULT_Y_MAX = 30.0
        /** Narrowest X window — shows 500 ms of data at the floor. */
        private const val MIN_WINDOW_MS = 500L
        /** Y-span floor in log decades, so a pinch-zoom can never degenerate to
         *  yMin == yMax. */
        private const val MIN_Y_SPAN_LOG = 0.2
        /** Y-span ceiling in log decades — caps how far Y-zoom can pull out. */
        private const val MAX_Y_SPAN_LOG = 6.0
        /** Threshold-line touch radius around the grip for drag hit-test. */
        private const val THRESHOLD_TOUCH_SLOP_DP = 18f
        /** Grip hit-radius for the single-finger claim check. */
        private const val GRIP_HIT_RADIUS_DP = 24f
        /** Threshold value clamp while dragging. */
        private const val MIN_THRESHOLD = 1f
        private const val MAX_THRESHOLD = 1000f
        /** Pinch zoom limits. */
        private const val MIN_X_ZOOM = 0.1f
        private const val MAX_X_ZOOM = 16f
        private const val MIN_Y_ZOOM = 0.2f
        private const val MAX_Y_ZOOM = 20f
        /** Magnet spring (X-pan → now). */
        private const val MAGNET_BASE_DURATION_MS = 280f
        private const val MAGNET_MIN_DURATION_MS = 200L
        private const val MAGNET_MAX_DURATION_MS = 600L
    }
}
