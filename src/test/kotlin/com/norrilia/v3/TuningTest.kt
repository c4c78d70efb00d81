package com.norrilia.v3

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TuningTest {
    private val live = LiveApp()

    @After fun tearDown() = live.close()

    private fun row(rowId: Int): View = live.activity.findViewById(rowId)
    private fun rowValue(rowId: Int) = row(rowId).findViewById<TextView>(R.id.nudgeValue).text.toString()
    private fun nudge(rowId: Int, buttonId: Int) {
        row(rowId).findViewById<View>(buttonId).performClick()
        live.settle(50)
    }

    @Test
    fun rowsAutoBandKs2AndSaveReachTheBoardAndComeBackAfterRecreate() {
        live.connect()
        // The board powers up with its own settings (threshold 4.0); connecting sends the rows.
        assertTrue(live.until { live.board.settings["threshold"] == "3.00" })
        nudge(R.id.sliderThreshold, R.id.nudgePlus)
        assertTrue(live.until { live.board.settings["threshold"] == "3.05" })
        nudge(R.id.sliderThreshold, R.id.nudgeMinus)
        assertTrue(live.until { live.board.settings["threshold"] == "3.00" })
        assertTrue(live.until { UsbBus.snapshotLog().contains("dev: ok set-threshold 3.00") })
        assertEquals(3.0f, UsbBus.knockThresholdRatio)

        live.activity.findViewById<EditText>(R.id.boreEdit).setText("80")
        live.tap(R.id.btnBandAuto)
        assertEquals("5797", rowValue(R.id.sliderBandLow))
        assertEquals("7378", rowValue(R.id.sliderBandHigh))
        assertTrue(live.until { live.board.settings["band"] == "5797 7378" })
        assertEquals(5797 to 7378, UsbBus.bandLowHz to UsbBus.bandHighHz)

        live.activity.findViewById<SwitchCompat>(R.id.ks2EnableSwitch).performClick()
        assertTrue(UsbBus.ks2Enabled)
        assertTrue(live.until { live.board.settings["channel-enabled 2"] == "1" })
        nudge(R.id.sliderKs2Threshold, R.id.nudgePlus)
        assertTrue(live.until { live.board.settings["ch-threshold 2"] == "3.05" })

        live.tap(R.id.btnSaveSettings)
        assertTrue(live.until { live.board.saved?.get("band") == "5797 7378" })

        live.recreate()
        assertEquals(live.board.uid, live.text(R.id.boardIdText))
        assertEquals(View.VISIBLE, live.view(R.id.paymentBannerText).visibility)
        assertEquals("3.00", rowValue(R.id.sliderThreshold))
        assertEquals("5797", rowValue(R.id.sliderBandLow))
        assertTrue(live.activity.findViewById<SwitchCompat>(R.id.ks2EnableSwitch).isChecked)
    }

    @Test
    fun anEmptyOrZeroBoreUsesTheOneMillimetreFloorWithoutACrash() {
        for (bore in listOf("", "0")) {
            live.activity.findViewById<EditText>(R.id.boreEdit).setText(bore)
            live.tap(R.id.btnBandAuto)
            assertEquals(UsbBus.MIN_BORE_MM, UsbBus.boreMm)
            // 527000 Hz centre: both edges clamp to the rows' top.
            assertEquals("20000", rowValue(R.id.sliderBandLow))
        }
    }

    @Test
    fun dragReleaseOnTheTrendThresholdSetsTheRowAndTheBoard() {
        live.connect()
        val chart = live.activity.findViewById<com.norrilia.v3.ui.TrendChartView>(R.id.trendChart)
        chart.listener!!.onThresholdChanged(6.5f, true)
        assertEquals(6.5f, UsbBus.knockThresholdRatio)
        assertFalse(live.board.settings["threshold"] == "6.50")
        chart.listener!!.onThresholdChanged(6.5f, false)
        assertEquals("6.50", rowValue(R.id.sliderThreshold))
        assertTrue(live.until { live.board.settings["threshold"] == "6.50" })
    }
}
