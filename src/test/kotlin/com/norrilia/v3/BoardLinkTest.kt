package com.norrilia.v3

import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.norrilia.v3.license.LicenseCheck
import com.norrilia.v3.license.LicenseVerifyResult
import com.norrilia.v3.stubs.KnockBoard
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The board's serial link as the app opens it: probe, open, publish in UsbBus. */
@RunWith(RobolectricTestRunner::class)
class BoardLinkTest {
    private val board = KnockBoard()

    @Before
    fun connect() {
        val app = RuntimeEnvironment.getApplication()
        board.plug(app)
        val mgr = app.getSystemService(UsbManager::class.java)
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(mgr)
            .first { it.device.vendorId == 0xCAFE && it.device.productId == 0x4002 }
        assertTrue(mgr.hasPermission(driver.device))
        val port = driver.ports.first()
        port.open(mgr.openDevice(driver.device))
        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        UsbBus.port = port
    }

    @After
    fun disconnect() {
        UsbBus.stopReaderThread()
        UsbBus.parser.on02Stats = null
        UsbBus.port = null
        board.unplug()
    }

    @Test
    fun licenceCheckReadsTheBoardButNoKeyVerifiesIt() {
        val r = LicenseCheck.verifyOnConnect(debugCorruptBlob = false)
        assertTrue("$r", r is LicenseVerifyResult.Unlicensed)
        r as LicenseVerifyResult.Unlicensed
        assertEquals(KnockBoard.DEFAULT_UID, r.uidHex)
        assertTrue(r.reason, r.reason.startsWith("ECDSA verify failed"))
    }

    @Test
    fun streamParsesWithoutCrcErrorsAndReportsKnocks() {
        UsbBus.parser.reset()
        val knockFrames = AtomicInteger()
        UsbBus.parser.on02Stats = { s, _ -> if (s.knockFlag && s.peakFreqHz in 6000f..7200f) knockFrames.incrementAndGet() }
        UsbBus.startReaderThread { }
        UsbBus.fireCommand("start-stream")
        val deadline = System.currentTimeMillis() + 3000
        while (UsbBus.parser.snapshotStats().eventCount < 1 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        UsbBus.fireCommand("stop-stream")
        val s = UsbBus.parser.snapshotStats()
        assertTrue("$s", s.frames01 >= 10 && s.frames02 >= 10)
        assertEquals(0L, s.crcErrors)
        assertEquals(0L, s.seqGaps)
        assertEquals(1L, s.eventCount)
        assertTrue(knockFrames.get() > 0)
        assertEquals(44113, s.sampleRateHz)
    }
}
