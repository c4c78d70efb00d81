package com.norrilia.v3

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NudgeSliderControllerTest {

    @Test
    fun nudgesSnapToTheStepAndClampToTheRangeOnTheLinkedLayout() {
        val app = RuntimeEnvironment.getApplication()
        val themed = ContextThemeWrapper(app, R.style.Theme_NorriLiaV3)
        val root = LayoutInflater.from(themed).inflate(R.layout.include_nudge_slider, null)
        val prefs = app.getSharedPreferences("nudge-test", Context.MODE_PRIVATE)
        val seen = mutableListOf<Double>()
        val c = NudgeSliderController(
            root, "Threshold", 1.0, 10.3, 7.3, listOf(0.5, 1.0),
            seekToValue = { it / 100.0 }, valueToSeek = { (it * 100).toInt() },
            formatValue = { "%.2f".format(it) }, formatStep = { "±$it" },
            prefs = prefs, valuePrefKey = "v", stepPrefKey = "s", onValueChanged = { seen += it },
        )
        root.findViewById<android.view.View>(R.id.nudgePlus).performClick()
        assertEquals(8.0, c.value, 1e-9)
        repeat(6) { root.findViewById<android.view.View>(R.id.nudgePlus).performClick() }
        assertEquals(10.3, c.value, 1e-9)
        assertEquals("10.30", root.findViewById<TextView>(R.id.nudgeValue).text.toString())
        assertEquals(10.3f, prefs.getFloat("v", 0f), 1e-6f)
        assertEquals(7.3, seen.first(), 1e-6)
        assertEquals(10.3, seen.last(), 1e-9)
    }
}
