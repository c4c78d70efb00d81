package com.norrilia.v3.fwupdate

import android.hardware.usb.UsbDeviceConnection
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.norrilia.v3.fwupdate.BootloaderCommands as C
import com.norrilia.v3.fwupdate.KdfwUpdater.Outcome
import com.norrilia.v3.fwupdate.KdfwUpdater.Phase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KdfwTest {
    private val header = ByteArray(10) { it.toByte() }
    private val cipher = ByteArray(600) { (it * 7).toByte() }
    private val sig = ByteArray(64) { (0x80 + it).toByte() }

    private fun kdfw(format: Int = 1, crcDelta: Int = 0, extra: Int = 0): ByteArray {
        val body = header + cipher + sig
        val out = java.nio.ByteBuffer.allocate(24 + body.size + extra).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("KDFW".toByteArray()).put(format.toByte()).put(2).put(1).put(7)
        out.putInt(header.size).putInt(cipher.size).putInt(sig.size).putInt(Crc32.compute(body) + crcDelta)
        return out.put(body).array()
    }

    /** The bootloader side of design section 6, answering each frame as it is written. */
    private class FakeBootloader(val finalizeStatus: Int = C.STATUS_OK) : UsbSerialPort {
        var out = ByteArray(0)
        val cmds = mutableListOf<Int>()
        var begin = ByteArray(0)
        var flash = ByteArray(0)
        override fun write(src: ByteArray, timeoutMs: Int) {
            if (src.contentEquals(C.KDBL)) { out += C.OKBL; return }
            val cmd = src[2].toInt()
            val len = (src[4].toInt() and 0xFF) or ((src[5].toInt() and 0xFF) shl 8)
            val p = src.copyOfRange(6, 6 + len)
            cmds += cmd
            var status = C.STATUS_OK
            var data = ByteArray(0)
            when (cmd) {
                C.CMD_BEGIN_UPDATE_V3 -> if (p[0] < 3) begin = p else { status = C.STATUS_VERSION_ROLLBACK; data = byteArrayOf(3, 0, 0) }
                C.CMD_WRITE_CHUNK -> {
                    val at = java.nio.ByteBuffer.wrap(p).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
                    assertEquals(flash.size, at)
                    flash += p.copyOfRange(4, p.size)
                }
                C.CMD_FINALIZE -> if (finalizeStatus == C.STATUS_INVALID_CRC) {
                    status = finalizeStatus
                    data = byteArrayOf(0x44, 0x33, 0x22, 0x11)
                } else {
                    assertArrayEquals(Crc32.compute(flash).let { c -> ByteArray(4) { (c ushr (8 * it)).toByte() } }, p)
                    status = finalizeStatus
                }
            }
            out += BootloaderFrame.pack(cmd or C.RESPONSE_BIT, src[3].toInt(), byteArrayOf(status.toByte()) + data)
        }
        override fun read(dest: ByteArray, timeoutMs: Int): Int {
            val n = minOf(dest.size, out.size)
            out.copyInto(dest, 0, 0, n)
            out = out.copyOfRange(n, out.size)
            return n
        }
        override fun getDriver(): UsbSerialDriver? = null
        override fun open(connection: UsbDeviceConnection?) {}
        override fun close() {}
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {}
    }

    private class Seen : KdfwUpdater.Listener {
        val phases = mutableListOf<Phase>()
        var last = 0L to 0L
        override fun onPhase(phase: Phase) { phases += phase }
        override fun onChunkProgress(uploaded: Long, total: Long) { last = uploaded to total }
        override fun onLog(line: String) {}
    }

    private fun flash(board: FakeBootloader, image: ByteArray = kdfw()): Pair<Outcome, Seen> {
        val transport = BootloaderTransport(board)
        assertTrue(transport.handshake())
        val seen = Seen()
        return KdfwUpdater(transport, KdfwFile.parse(image)).run(seen) to seen
    }

    @Test fun flashesAParsedImageOverTheBootloaderProtocol() {
        val board = FakeBootloader()
        val (outcome, seen) = flash(board)
        assertEquals(Outcome.Success, outcome)
        assertArrayEquals(header + cipher + sig, board.flash)
        assertArrayEquals(byteArrayOf(2, 1, 7, 10, 0, 0, 0, 88, 2, 0, 0, 64, 0, 0, 0), board.begin)
        assertEquals(listOf(Phase.BEGIN, Phase.HEADER, Phase.CIPHERTEXT, Phase.SIGNATURE, Phase.FINALIZE, Phase.BOOT_APP), seen.phases)
        assertEquals(674L to 674L, seen.last)
        // 10 + 600 + 64 bytes in chunks of at most 248, never spanning two parts: 1 + 3 + 1.
        assertEquals(5, board.cmds.count { it == C.CMD_WRITE_CHUNK })
        assertEquals(C.CMD_BOOT_APP, board.cmds.last())
    }

    @Test fun finalizeCrcMismatchAbortsOnTheBoard() {
        val board = FakeBootloader(finalizeStatus = C.STATUS_INVALID_CRC)
        val (outcome, seen) = flash(board)
        assertEquals(Outcome.CrcMismatch(computed = 0x11223344, expected = Crc32.compute(header + cipher + sig)), outcome)
        assertEquals(Phase.ABORT, seen.phases.last())
        assertEquals(C.CMD_ABORT, board.cmds.last())
    }

    @Test fun rollbackRefusedAtBeginSendsNothingElse() {
        val board = FakeBootloader()
        val image = kdfw().also { it[5] = 3 }
        // The CRC covers only the three parts, so a changed version byte still parses.
        val (outcome, _) = flash(board, image)
        assertEquals(Outcome.VersionRollback(3, 0, 0, 3, 1, 7), outcome)
        assertEquals(listOf(C.CMD_BEGIN_UPDATE_V3), board.cmds)
    }

    @Test fun parseRejectsBrokenFiles() {
        val cases = mapOf(
            "short" to kdfw().copyOf(20),
            "magic" to kdfw().also { it[0] = 'X'.code.toByte() },
            "format" to kdfw(format = 2),
            "lengths" to kdfw(extra = 1),
            "CRC" to kdfw(crcDelta = 1),
        )
        for ((word, bytes) in cases) {
            try {
                KdfwFile.parse(bytes)
                fail("$word: parsed")
            } catch (e: KdfwFile.ParseError) {
                assertTrue("$word: ${e.message}", e.message!!.contains(word, ignoreCase = true))
            }
        }
    }
}
