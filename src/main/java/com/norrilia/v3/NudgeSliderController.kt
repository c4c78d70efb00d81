package com.norrilia.v3

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Shared UI component: one value-editing row with −/+ nudge
 * buttons, a discrete step selector, and a coarse slider.
 *
 * The "+" / "−" buttons move the value by the selected step size and
 * round it to a multiple of that step; the SeekBar is provided for
 * coarse jumps across the full range.
 *
 * Usage: construct one controller per editing row, passing in the
 * row's root view and its static configuration; the controller
 * wires all click/seek listeners internally. [value] reads the
 * current value; setting [value] from outside clamps it to the range,
 * updates the seek bar and label, persists it and notifies
 * [onValueChanged].
 */
class NudgeSliderController(
    private val root: View,
    label: String,
    private val valueMin: Double,
    private val valueMax: Double,
    initialValue: Double,
    private val stepOptions: List<Double>,
    private val seekToValue: (Int) -> Double,
    private val valueToSeek: (Double) -> Int,
    private val formatValue: (Double) -> String,
    private val formatStep: (Double) -> String,
    private val prefs: SharedPreferences,
    private val valuePrefKey: String,
    private val stepPrefKey: String,
    /** Fired on every value change (drag, nudge, [value] setter) and once at the end of construction. */
    private val onValueChanged: (Double) -> Unit,
) {
    private val labelView: TextView = root.findViewById(R.id.nudgeLabel)
    private val valueView: TextView = root.findViewById(R.id.nudgeValue)
    private val seekBar: SeekBar = root.findViewById(R.id.nudgeSeek)
    private val btnMinus: Button = root.findViewById(R.id.nudgeMinus)
    private val btnPlus: Button = root.findViewById(R.id.nudgePlus)
    private val stepGroup: MaterialButtonToggleGroup = root.findViewById(R.id.nudgeStepGroup)
    private val stepButtons = listOf(
        root.findViewById<MaterialButton>(R.id.nudgeStep1),
        root.findViewById<MaterialButton>(R.id.nudgeStep2),
        root.findViewById<MaterialButton>(R.id.nudgeStep3),
    )

    /** Read from /write via the [value] property — internal backing field. */
    private var currentValue: Double = initialValue.coerceIn(valueMin, valueMax)

    private var currentStepIndex = 0

    init {
        require(stepOptions.isNotEmpty()) { "stepOptions must not be empty" }
        require(stepOptions.size <= stepButtons.size) {
            "max ${stepButtons.size} step options supported (got ${stepOptions.size})"
        }
        labelView.text = label

        // Configure the step selector buttons to match this controller's options.
        stepButtons.forEachIndexed { index, button ->
            if (index < stepOptions.size) {
                button.text = formatStep(stepOptions[index])
                button.visibility = View.VISIBLE
            } else {
                button.visibility = View.GONE
            }
        }

        // Restore persisted state.
        currentStepIndex = prefs.getInt(stepPrefKey, 0).coerceIn(0, stepOptions.size - 1)
        // The value is stored as a Float, so it comes back with Float precision. It is clamped
        // again because a stored value can lie outside the current range.
        currentValue = prefs.getFloat(valuePrefKey, currentValue.toFloat()).toDouble()
            .coerceIn(valueMin, valueMax)
        // Select the restored step before the checked listener is attached, so restoring it does
        // not write it back to prefs.
        stepGroup.check(stepButtons[currentStepIndex].id)

        stepGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // A checked id that is not one of the step buttons is ignored.
            val idx = stepButtons.indexOfFirst { it.id == checkedId }
            if (idx >= 0) {
                currentStepIndex = idx
                prefs.edit().putInt(stepPrefKey, currentStepIndex).apply()
            }
        }

        // The mapping may fall outside the bar's range, so progress is clamped to 0..max.
        seekBar.progress = valueToSeek(currentValue).coerceIn(0, seekBar.max)
        valueView.text = formatValue(currentValue)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from applyValue arrives with fromUser false; skipping it prevents a
                // feedback loop.
                if (!fromUser) return
                val v = seekToValue(progress).coerceIn(valueMin, valueMax)
                // A drag is not persisted on every tick; the value is saved once in
                // onStopTrackingTouch.
                applyValue(v, persist = false)
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {
                prefs.edit().putFloat(valuePrefKey, currentValue.toFloat()).apply()
            }
        })

        // The step is read at click time, so a newly selected step applies to the next press.
        btnMinus.setOnClickListener { nudge(-stepOptions[currentStepIndex]) }
        btnPlus.setOnClickListener { nudge(stepOptions[currentStepIndex]) }

        // Report the restored value to the caller once.
        onValueChanged(currentValue)
    }

    var value: Double
        get() = currentValue
        set(newValue) {
            applyValue(newValue.coerceIn(valueMin, valueMax), persist = true)
        }

    private fun nudge(delta: Double) {
        val newValue = (currentValue + delta).coerceIn(valueMin, valueMax)
        val step = stepOptions[currentStepIndex]
        // Snap to a multiple of the step, then clamp again because rounding can overshoot. For
        // example, 7.3 + 0.5 = 7.8 gives round(15.6) = 16, so 8.0. A value clamped to a range edge
        // stays there: with max 10.3 and step 1, rounding would give 10.0 and move against plus.
        val rounded = if (newValue == valueMin || newValue == valueMax) newValue
            else (Math.round(newValue / step) * step).coerceIn(valueMin, valueMax)
        applyValue(rounded, persist = true)
    }

    /**
     * Single internal mutation point for [currentValue]: updates [seekBar]
     * and [valueView], optionally persists the value, and notifies
     * [onValueChanged].
     */
    private fun applyValue(value: Double, persist: Boolean) {
        currentValue = value
        seekBar.progress = valueToSeek(value).coerceIn(0, seekBar.max)
        valueView.text = formatValue(value)
        if (persist) prefs.edit().putFloat(valuePrefKey, value.toFloat()).apply()
        // This fires even when the value did not change, e.g. a nudge already at a range edge.
        onValueChanged(value)
    }
}
