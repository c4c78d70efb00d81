/*
 * Draws an oscilloscope-style view of up to two channels of 16-bit samples. Callers feed each
 * channel through pushSamples or pushSamplesB into its own ring buffer; pushing only stores data
 * and never calls invalidate, so a redraw comes from the caller or from changing gain, connected
 * or channelBActive. onDraw paints the background, grid and zero line, then, only while connected,
 * reduces each buffer to one min/max vertical stroke per pixel column. Turning connected off
 * empties both buffers, turning channelBActive off empties only B, and both traces share one Path
 * and one gain.
 */
package com.norrilia.v3.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class WaveScopeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val bgPaint = Paint().apply {
        color = 0xFF0F151D.toInt()
        style = Paint.Style.FILL
    }

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1F2A3A.toInt()
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    private val midPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF33445C.toInt()
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    private val tracePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF38BDF8.toInt()
        strokeWidth = 2f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    // Second trace color for channel B (orange)
    private val tracePaintB = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFB923C.toInt()
        strokeWidth = 2f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val tracePath = Path()

    // Ring buffer holding the last MAX_SAMPLES samples
    private val ring = ShortArray(MAX_SAMPLES)
    /**
     * The oldest valid sample sits filled positions behind ringHead, wrapping at the array end.
     */
    private var ringHead = 0   // next write index
    private var filled = 0     // number of valid samples in ring (≤ ring.size)

    // Second ring buffer for channel B
    private val ringB = ShortArray(MAX_SAMPLES)
    private var ringHeadB = 0
    private var filledB = 0

    var gain: Float = 1f
        set(value) {
            // Out-of-range gains are clamped rather than rejected, so 50 becomes 32 and 0 becomes
            // 0.1; an unchanged value skips the redraw.
            val c = value.coerceIn(MIN_GAIN, MAX_GAIN)
            if (c == field) return
            field = c
            invalidate()
        }

    var connected: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Only the indices are reset; stale samples remain in the arrays but are ignored
            // because filled is 0.
            if (!value) {
                ringHead = 0
                filled = 0
                ringHeadB = 0
                filledB = 0
            }
            invalidate()
        }

    var channelBActive: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (!value) {
                ringHeadB = 0
                filledB = 0
            }
            invalidate()
        }

    /** Push PCM 16-bit samples for channel A. */
    fun pushSamples(samples: ShortArray, count: Int = samples.size) {
        // A count beyond the array is cut to its length, and zero or negative counts change
        // nothing.
        val n = count.coerceAtMost(samples.size)
        if (n <= 0) return
        var head = ringHead
        for (i in 0 until n) {
            ring[head] = samples[i]
            head++
            if (head >= ring.size) head = 0
        }
        ringHead = head
        // filled saturates at 65536, after which each push overwrites the oldest samples; pushing
        // 70000 in total leaves head at 4464.
        filled = minOf(filled + n, ring.size)
    }

    /** Push PCM 16-bit samples for channel B. */
    fun pushSamplesB(samples: ShortArray, count: Int = samples.size) {
        val n = count.coerceAtMost(samples.size)
        if (n <= 0) return
        var head = ringHeadB
        for (i in 0 until n) {
            ringB[head] = samples[i]
            head++
            if (head >= ringB.size) head = 0
        }
        ringHeadB = head
        filledB = minOf(filledB + n, ringB.size)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // Grid: 4 vertical divisions + 4 horizontal divisions
        for (i in 1..3) {
            val x = w * i / 4f
            canvas.drawLine(x, 0f, x, h, gridPaint)
            val y = h * i / 4f
            canvas.drawLine(0f, y, w, y, gridPaint)
        }
        // Mid-level line (0 amplitude)
        val mid = h / 2f
        canvas.drawLine(0f, mid, w, mid, midPaint)

        // While disconnected only the background and grid are shown.
        if (!connected) return

        // Channel A trace
        drawTrace(canvas, ring, ringHead, filled, tracePaint, w, h)

        // Channel B trace (only when active)
        if (channelBActive) {
            drawTrace(canvas, ringB, ringHeadB, filledB, tracePaintB, w, h)
        }
    }

    private fun drawTrace(
        canvas: Canvas,
        srcRing: ShortArray,
        srcHead: Int,
        srcFilled: Int,
        paint: Paint,
        w: Float,
        h: Float
    ) {
        // With fewer than two samples the trace is skipped.
        if (srcFilled < 2) return
        val cols = w.toInt().coerceAtLeast(1)
        // For example, 65536 samples across a 1024-pixel width gives 64 samples per column; with
        // fewer samples than pixels the ratio drops below 1 and neighbouring columns reuse
        // samples.
        val samplesPerColumn = srcFilled.toFloat() / cols
        // Adding the size before the modulo keeps the index non-negative; head 100 with a full
        // buffer yields start 100, the oldest sample.
        val startIdx = (srcHead - srcFilled + srcRing.size) % srcRing.size
        val midY = h / 2f
        // A sample of 32768 at gain 1 reaches the top or bottom edge; higher gains push large
        // samples outside the view.
        val scale = (midY * gain) / 32768f

        tracePath.rewind()
        var started = false

        for (col in 0 until cols) {
            val sStart = (col * samplesPerColumn).toInt()
            // Clamping keeps the last column's range inside the valid samples.
            val sEnd = ((col + 1) * samplesPerColumn).toInt().coerceAtMost(srcFilled - 1)
            if (sStart >= srcFilled) break

            var minSample = Int.MAX_VALUE
            var maxSample = Int.MIN_VALUE
            for (s in sStart..sEnd) {
                val idx = (startIdx + s) % srcRing.size
                val v = srcRing[idx].toInt()
                if (v < minSample) minSample = v
                if (v > maxSample) maxSample = v
            }
            if (minSample == Int.MAX_VALUE) continue

            // Screen y grows downward, so positive samples are subtracted from the midline.
            val yMax = midY - maxSample * scale
            val yMin = midY - minSample * scale
            val xPos = col.toFloat()

            if (!started) {
                // The path starts at the middle of the first column's span instead of drawing a
                // line from the origin.
                tracePath.moveTo(xPos, (yMax + yMin) / 2f)
                started = true
            }
            // Each column adds a vertical stroke from max to min, and lineTo joins it to the
            // previous column.
            tracePath.lineTo(xPos, yMax)
            tracePath.lineTo(xPos, yMin)
        }

        canvas.drawPath(tracePath, paint)
    }

    companion object {
        private const val MAX_SAMPLES = 65536
        private const val MIN_GAIN = 0.1f
        private const val MAX_GAIN = 32f
    }
}
