package com.norrilia.v3

import kotlin.math.pow

/**
 * Computes the side-band ratio: the main-band peak power relative to
 * the stronger of the two side bands flanking it.
 *
 * Each side band is [SIDE_WIDTH_HZ] wide and sits [SIDE_GAP_HZ] away
 * from the main band. The lower side band never extends below
 * [LOW_SIDE_FLOOR_HZ].
 */
object SideBandAnalyzer {

    const val SIDE_WIDTH_HZ = 1500.0

    /** Gap between the main band and each side band. */
    const val SIDE_GAP_HZ = 500.0

    /** Absolute lower cutoff for the lower side-band. */
    const val LOW_SIDE_FLOOR_HZ = 1000.0

    /** Floor for the side-band power, guarding against div-by-zero when a band is empty or silent. */
    private const val EPSILON_POWER = 1e-20

    data class Result(
        val sideRatio: Double,        // main-band peak power / side-band peak power
        val mainPeakDb: Double,
        val sidePeakDb: Double,
        val mainLowBin: Int,
        val mainHighBin: Int,
        val lowSideLowBin: Int,
        val lowSideHighBin: Int,
        val highSideLowBin: Int,
        val highSideHighBin: Int,
    )

    /**
     * @param dbBins   current spectrum snapshot in dB, one value per bin
     * @param mainLowHz / mainHighHz  current main-band edges
     */
    fun compute(dbBins: FloatArray, mainLowHz: Double, mainHighHz: Double): Result {
        val binCount = dbBins.size
        val hzPerBin = SpectrumProcessor.currentSampleRateHz / SpectrumProcessor.FFT_N
        val maxBin = binCount - 1

        /**
         * Truncates toward bin zero. Frequencies outside the spectrum collapse onto the first or
         * last bin. An empty dbBins makes coerceIn(0, -1) throw.
         */
        fun hzToBin(hz: Double) = (hz / hzPerBin).toInt().coerceIn(0, maxBin)

        val mainLowBin = hzToBin(mainLowHz)
        /**
         * Forcing high ≥ low keeps every band at least one bin wide.
         */
        val mainHighBin = hzToBin(mainHighHz).coerceAtLeast(mainLowBin)

        // Lower side: ends SIDE_GAP_HZ below the main band, never below LOW_SIDE_FLOOR_HZ.
        val lowSideHighHz = (mainLowHz - SIDE_GAP_HZ).coerceAtLeast(LOW_SIDE_FLOOR_HZ)
        /**
         * Near the floor the lower band shrinks. With main low at 2000 Hz it spans 1000–1500 Hz.
         * At 1500 Hz or below it reduces to the single bin at 1000 Hz.
         */
        val lowSideLowHz = (lowSideHighHz - SIDE_WIDTH_HZ).coerceAtLeast(LOW_SIDE_FLOOR_HZ)
        val lowSideLowBin = hzToBin(lowSideLowHz)
        val lowSideHighBin = hzToBin(lowSideHighHz).coerceAtLeast(lowSideLowBin)

        // Upper side: full width but clamped to the bin array limit at MAX.
        val highSideLowHz = mainHighHz + SIDE_GAP_HZ
        val highSideHighHz = highSideLowHz + SIDE_WIDTH_HZ
        val highSideLowBin = hzToBin(highSideLowHz)
        /**
         * Near the top of the spectrum both edges clamp to maxBin, and this band can overlap the
         * main band.
         */
        val highSideHighBin = hzToBin(highSideHighHz).coerceAtLeast(highSideLowBin)

        val mainPeakDb = peakDb(dbBins, mainLowBin, mainHighBin)
        val lowSidePeakDb = peakDb(dbBins, lowSideLowBin, lowSideHighBin)
        val highSidePeakDb = peakDb(dbBins, highSideLowBin, highSideHighBin)
        // Worst-case (most precautious): use whichever side is stronger.
        val sidePeakDb = maxOf(lowSidePeakDb, highSidePeakDb)

        val mainPower = dbToPower(mainPeakDb)
        /**
         * If the main band is silent too, the ratio is 0.
         */
        val sidePower = dbToPower(sidePeakDb).coerceAtLeast(EPSILON_POWER)
        /**
         * Example: main −20 dB and side −30 dB give 0.01 / 0.001 = 10.
         */
        val sideRatio = mainPower / sidePower

        return Result(sideRatio, mainPeakDb, sidePeakDb, mainLowBin, mainHighBin,
                      lowSideLowBin, lowSideHighBin, highSideLowBin, highSideHighBin)
    }

    private fun peakDb(dbBins: FloatArray, startBin: Int, endBin: Int): Double {
        if (startBin > endBin) return Double.NEGATIVE_INFINITY
        var peak = Double.NEGATIVE_INFINITY
        // A NaN bin never compares greater, so it is skipped.
        for (i in startBin..endBin) if (dbBins[i] > peak) peak = dbBins[i].toDouble()
        return peak
    }

    /**
     * −∞ and NaN map to zero power. Otherwise 10^(dB/10) converts a power decibel to a linear
     * value.
     */
    private fun dbToPower(db: Double): Double =
        if (db == Double.NEGATIVE_INFINITY || db.isNaN()) 0.0 else 10.0.pow(db / 10.0)
}
