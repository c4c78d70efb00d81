/*
 * Stand-in for the knock-sensor board on its USB cable (VID 0xCAFE; app firmware PID 0x4002,
 * bootloader PID 0x4001), for Robolectric hosts. plug() makes it appear in ShadowUsbManager with
 * permission granted, registers its driver with the usb-serial stand-in (stubs/usbserial) and
 * sends ACTION_USB_DEVICE_ATTACHED; unplug() undoes that and sends ACTION_USB_DEVICE_DETACHED.
 * Its port has blocking, timed reads; after the device goes away reads and writes throw.
 *
 * App firmware: one reply line per command (`ping`, `version`, `hwid`, `uid`, `license`, `set-*`,
 * `save-settings`). Its licence blob is well formed (magic, format, uid, CRC) but its signature is
 * r = s = 0, which is valid under no key. `start-stream` sends, in real time, a 0x01 raw frame and
 * a 36-byte 0x02 summary per 1024 samples at 44113 Hz of a synthetic sensor (noise plus a
 * decaying 6.6 kHz burst every 2 s), and the 0x03/0x04 pair when channel 2 is on; `bootloader`
 * re-enumerates as the bootloader. Unsaved settings are lost when it powers up again.
 *
 * Bootloader (design section 6): KDBL -> OKBL, then framed commands. Its own signature rule: an
 * image's signature part is accepted when it is the SHA-256 of header || ciphertext
 * (Backend.buildKdfw signs that way). BOOT_APP re-enumerates as the app, reporting the flashed
 * version when FINALIZE passed.
 *
 * Re-enumeration (after `bootloader` and BOOT_APP) is posted to the main looper: a host that
 * waits for it must let the main looper run.
 */
package com.norrilia.v3.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Collections
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.CRC32
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

/**
 * Simulates the board behind a host's serial port. Each write is parsed on the writer's thread, as
 * lines for the app firmware or as framed bytes for the bootloader. Replies and stream frames go
 * into the Cable's outbox, which read drains under the same lock that send takes. Streaming and
 * re-enumeration run on daemon threads. A generation counter and the cable's alive flag end an old
 * stream thread after stop-stream, a restart or an unplug. Each attach builds a new Cable and
 * UsbDevice with a fresh device name, so a port taken before re-enumeration belongs to a killed
 * cable.
 */
class KnockBoard(val uid: String = DEFAULT_UID, @Volatile var version: String = "1.0.3") {

    init {
        require(uid.length == 24 && uid.all { it in "0123456789ABCDEF" }) { "uid: 24 uppercase hex" }
    }

    private var context: Context? = null
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var cable: Cable? = null
    @Volatile private var plugged = false
    private val bootNs = System.nanoTime()

    private val settingsMap = LinkedHashMap<String, String>()
    private val receivedLines = Collections.synchronizedList(mutableListOf<String>())

    /** Settings in force, by name without `set-` (channel commands add the channel: `ch-threshold 2`). */
    val settings: Map<String, String> get() = synchronized(settingsMap) { LinkedHashMap(settingsMap) }

    /** Settings stored by the last `save-settings`; null until then. They survive a power cycle. */
    @Volatile var saved: Map<String, String>? = null
        private set

    /** Every command line (app firmware) and command name (bootloader) received, in order. */
    val received: List<String> get() = synchronized(receivedLines) { receivedLines.toList() }

    /** PID the board enumerates with now, or null while it is unplugged or re-enumerating. */
    val productId: Int? get() = cable?.usbDevice?.productId

    fun plug(context: Context) {
        this.context = context.applicationContext
        plugged = true
        attach(bootloader = false)
    }

    fun unplug() {
        plugged = false
        detach()
    }

    // ---- USB presence ----

    private fun attach(bootloader: Boolean) {
        val ctx = context ?: return
        streaming = false
        update = null
        blIn = ByteArray(0)
        synchronized(settingsMap) { settingsMap.clear(); settingsMap.putAll(saved ?: DEFAULT_SETTINGS) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(deviceNumbers.incrementAndGet()), VENDOR_ID,
            if (bootloader) PID_BOOTLOADER else PID_APP, 2, 0, 0, "Norrilia",
            if (bootloader) "Knock detector bootloader" else "Knock detector", "1.0",
            arrayOf<UsbConfiguration>(), uid, false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        val c = Cable(device, bootloader)
        cable = c
        UsbSerialProber.registerDriver(c)
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    private fun detach() {
        val c = cable ?: return
        val ctx = context ?: return
        cable = null
        c.kill()
        UsbSerialProber.unregisterDriver(c.usbDevice)
        shadowOf(ctx.getSystemService(UsbManager::class.java)).removeUsbDevice(c.usbDevice)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, c.usbDevice))
    }

    /** Lets pending replies out, then drops off the bus and comes back in the other mode. */
    private fun reboot(c: Cable, bootloader: Boolean) {
        thread(isDaemon = true, name = "knock-board-reboot") {
            c.awaitDrained(1000)
            Thread.sleep(50)
            main.post { if (cable === c) detach() }
            Thread.sleep(REENUMERATE_MS)
            main.post { if (plugged && cable == null) attach(bootloader) }
        }
    }

    // ---- app firmware ----

    private fun appLine(c: Cable, line: String) {
        receivedLines += line
        val parts = line.split(' ').filter { it.isNotEmpty() }
        val reply = when (parts.firstOrNull()) {
            "ping" -> "pong"
            "version" -> "fw=$version"
            "hwid" -> "hw=0x%02X".format(HW_COMPAT)
            "uid" -> "uid=$uid"
            "license" -> "license=" + licenseBlob().joinToString("") { "%02X".format(it) }
            "start-stream" -> { startStream(c); "ok start-stream" }
            "stop-stream" -> { streaming = false; "ok stop-stream" }
            "save-settings" -> { saved = settings; "ok save-settings" }
            "bootloader" -> { streaming = false; reboot(c, bootloader = true); null }
            else -> if (parts[0].startsWith("set-") && applySetting(parts)) "ok $line" else "err $line"
        }
        if (reply != null) c.send("$reply\r\n".toByteArray(Charsets.US_ASCII))
    }

    private fun applySetting(parts: List<String>): Boolean {
        val name = parts[0].removePrefix("set-")
        val channel = name.startsWith("ch")
        val key = if (channel) "$name ${parts.getOrNull(1) ?: return false}" else name
        val args = parts.drop(if (channel) 2 else 1)
        val ok = when (name) {
            "threshold", "ch-threshold" -> args.size == 1 && (args[0].toFloatOrNull() ?: -1f) > 0f
            "band", "ch-band" -> args.size == 2 && args.all { it.toIntOrNull() != null }
            "channel-enabled" -> args.size == 1 && args[0] in setOf("0", "1")
            else -> args.isNotEmpty()
        }
        if (ok) synchronized(settingsMap) { settingsMap[key] = args.joinToString(" ") }
        return ok
    }

    private fun setting(key: String): String = synchronized(settingsMap) { settingsMap[key] } ?: DEFAULT_SETTINGS.getValue(key)

    /** "KDLC" | format 1 | 3 reserved | uid | signature r = s = 0 | CRC-16/CCITT-FALSE LE. */
    private fun licenseBlob(): ByteArray {
        val b = ByteArray(86)
        "KDLC".toByteArray(Charsets.US_ASCII).copyInto(b)
        b[4] = 1
        for (i in 0 until 12) b[8 + i] = uid.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        val crc = crc16(b, 84)
        b[84] = crc.toByte()
        b[85] = (crc ushr 8).toByte()
        return b
    }

    // ---- streaming ----

    @Volatile private var streaming = false
    @Volatile private var streamGeneration = 0
    private var seq = 0

    private fun startStream(c: Cable) {
        if (streaming) return
        streaming = true
        val generation = ++streamGeneration
        thread(isDaemon = true, name = "knock-board-stream") {
            val ks1 = Sensor(Random(1), burstGain = 1.0)
            val ks2 = Sensor(Random(2), burstGain = 0.4)
            val t0 = System.nanoTime()
            var block = 0L
            while (streaming && streamGeneration == generation && c.alive) {
                val wait = t0 + block * BLOCK_NS - System.nanoTime()
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                seq = (seq + 1) and 0xFFFF
                val tUs = (t0 - bootNs) / 1000 + block * N * 1_000_000 / RATE
                val ms = (System.nanoTime() - bootNs) / 1_000_000
                val out = ByteArrayOutputStream()
                val s1 = ks1.block(block)
                out.write(rawFrame(0x01, null, seq, tUs, s1))
                out.write(summaryFrame(0x02, null, seq, ms, ks1.summarize(s1, setting("threshold"), setting("band"))))
                if (setting("channel-enabled 2") == "1") {
                    val s2 = ks2.block(block)
                    out.write(rawFrame(0x03, 1, seq, tUs, s2))
                    out.write(summaryFrame(0x04, 1, seq, ms, ks2.summarize(s2, setting("ch-threshold 2"), setting("ch-band 2"))))
                }
                c.send(out.toByteArray(), droppable = true)
                block++
            }
        }
    }

    private class Summary(
        val peakDb: Float, val peakHz: Float, val vpp: Int, val clipping: Int,
        val ratio: Float, val knock: Boolean, val events: Long, val peakRatio: Float,
    )

    /** One knock sensor: noise plus a decaying burst near 6.6 kHz every 2 s, and its detector state. */
    private class Sensor(private val rnd: Random, private val burstGain: Double) {
        private var events = 0L
        private var knocking = false
        private val recentRatios = ArrayDeque<Float>()

        fun block(index: Long): ShortArray = ShortArray(N) { i ->
            val s = index * N + i - BURST_OFFSET
            var v = rnd.nextGaussian() * NOISE_RMS
            if (s >= 0) {
                val k = (s % BURST_PERIOD).toDouble()
                if (k < 10 * BURST_TAU) v += burstGain * BURST_AMP * exp(-k / BURST_TAU) * sin(2 * PI * BURST_HZ * k / RATE)
            }
            v.coerceIn(-32768.0, 32767.0).toInt().toShort()
        }

        fun summarize(samples: ShortArray, threshold: String, band: String): Summary {
            val power = powerSpectrum(samples)
            val (lo, hi) = band.split(' ').map { it.toDouble() }
            fun bin(hz: Double) = (hz / (RATE.toDouble() / N)).toInt().coerceIn(0, power.size - 1)
            fun peak(a: Int, b: Int) = (a..maxOf(a, b)).maxBy { power[it] }
            val mainBin = peak(bin(lo), bin(hi))
            val lowHigh = (lo - 500).coerceAtLeast(1000.0)
            val lowPeak = power[peak(bin((lowHigh - 1500).coerceAtLeast(1000.0)), bin(lowHigh))]
            val highPeak = power[peak(bin(hi + 500), bin(hi + 2000))]
            val ratio = (power[mainBin] / maxOf(lowPeak, highPeak, 1e-20)).toFloat()
            val knock = ratio >= threshold.toFloat()
            if (knock && !knocking) events++
            knocking = knock
            recentRatios.addLast(ratio)
            if (recentRatios.size > RATE / N) recentRatios.removeFirst()
            return Summary(
                peakDb = (10 * log10(maxOf(power[mainBin], 1e-20))).toFloat(),
                peakHz = (mainBin * RATE.toDouble() / N).toFloat(),
                vpp = (samples.max() - samples.min()).coerceAtMost(0xFFFF),
                clipping = samples.count { it >= 32767 || it <= -32768 },
                ratio = ratio, knock = knock, events = events, peakRatio = recentRatios.max(),
            )
        }
    }

    private fun rawFrame(type: Int, channel: Int?, seq: Int, tUs: Long, samples: ShortArray): ByteArray =
        frame(11 + (if (channel != null) 1 else 0) + N * 2) { b ->
            b.put(type.toByte())
            if (channel != null) b.put(channel.toByte())
            b.putShort(seq.toShort()).putInt(tUs.toInt()).putShort(N.toShort())
            for (s in samples) b.putShort(s)
        }

    private fun summaryFrame(type: Int, channel: Int?, seq: Int, ms: Long, s: Summary): ByteArray =
        frame(36 + (if (channel != null) 1 else 0)) { b ->
            b.put(type.toByte())
            if (channel != null) b.put(channel.toByte())
            b.putShort(seq.toShort()).putInt(ms.toInt()).putFloat(s.peakDb).putFloat(s.peakHz)
            b.putShort(s.vpp.toShort()).putShort(s.clipping.toShort()).putFloat(s.ratio)
            b.put((if (s.knock) 1 else 0).toByte()).putInt(s.events.toInt()).putFloat(s.peakRatio)
            b.putShort(RATE.toShort())
        }

    /** Fills all but the last two bytes, then appends CRC-16/CCITT-FALSE (LE) over them. */
    private fun frame(size: Int, fill: (ByteBuffer) -> Unit): ByteArray {
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        fill(b)
        b.putShort(crc16(b.array(), size - 2).toShort())
        return b.array()
    }

    // ---- bootloader ----

    private class Update(val version: IntArray, val lengths: IntArray, val image: ByteArray, var finalized: Boolean = false)

    private var update: Update? = null
    private var blIn = ByteArray(0)

    private fun bootloaderBytes(c: Cable, bytes: ByteArray) {
        blIn += bytes
        while (blIn.isNotEmpty()) {
            val n = minOf(4, blIn.size)
            if (blIn.copyOf(n).contentEquals(KDBL.copyOf(n))) {
                if (n < 4) return
                receivedLines += "KDBL"
                c.send(OKBL)
                blIn = blIn.copyOfRange(4, blIn.size)
                continue
            }
            if ((blIn[0].toInt() and 0xFF) != 0x5A || (blIn.size > 1 && (blIn[1].toInt() and 0xFF) != 0xA5)) {
                blIn = blIn.copyOfRange(1, blIn.size)
                continue
            }
            if (blIn.size < 6) return
            val b = ByteBuffer.wrap(blIn).order(ByteOrder.LITTLE_ENDIAN)
            val len = b.getShort(4).toInt() and 0xFFFF
            if (blIn.size < 10 + len) return
            if (crc32(blIn, 2, 4 + len) != b.getInt(6 + len)) {
                blIn = blIn.copyOfRange(1, blIn.size)
                continue
            }
            val cmd = blIn[2].toInt() and 0xFF
            val seq = blIn[3].toInt() and 0xFF
            val payload = blIn.copyOfRange(6, 6 + len)
            blIn = blIn.copyOfRange(10 + len, blIn.size)
            receivedLines += BL_NAMES[cmd] ?: "0x%02X".format(cmd)
            val (status, data) = bootloaderCommand(c, cmd, payload)
            val out = ByteBuffer.allocate(11 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            out.put(0x5A).put(0xA5.toByte()).put((cmd or 0x80).toByte()).put(seq.toByte())
                .putShort((1 + data.size).toShort()).put(status.toByte()).put(data)
            out.putInt(crc32(out.array(), 2, 5 + data.size))
            c.send(out.array())
            if (cmd == 0x13) reboot(c, bootloader = false)
        }
    }

    private fun bootloaderCommand(c: Cable, cmd: Int, p: ByteArray): Pair<Int, ByteArray> {
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        val u = update
        return when (cmd) {
            0x01 -> ST_OK to ByteArray(0)
            0x02 -> ST_OK to installed().map { it.toByte() }.toByteArray()
            0x15 -> {
                if (p.size != 15) return ST_INVALID_LENGTH to ByteArray(0)
                val incoming = IntArray(3) { p[it].toInt() and 0xFF }
                val lengths = IntArray(3) { b.getInt(3 + it * 4) }
                val inst = installed()
                val total = lengths.fold(0L) { s, l -> s + (l.toLong() and 0xFFFFFFFFL) }
                when {
                    compareVersions(incoming, inst) < 0 -> ST_VERSION_ROLLBACK to inst.map { it.toByte() }.toByteArray()
                    total > MAX_IMAGE_BYTES -> ST_IMAGE_TOO_LARGE to ByteArray(0)
                    else -> { update = Update(incoming, lengths, ByteArray(total.toInt())); ST_OK to ByteArray(0) }
                }
            }
            0x11 -> {
                if (u == null || u.finalized) return ST_INVALID_STATE to ByteArray(0)
                if (p.size < 5) return ST_INVALID_LENGTH to ByteArray(0)
                val offset = b.getInt(0).toLong() and 0xFFFFFFFFL
                if (offset + p.size - 4 > u.image.size) return ST_INVALID_LENGTH to ByteArray(0)
                p.copyInto(u.image, offset.toInt(), 4, p.size)
                ST_OK to ByteArray(0)
            }
            0x12 -> {
                if (u == null) return ST_INVALID_STATE to ByteArray(0)
                if (p.size != 4) return ST_INVALID_LENGTH to ByteArray(0)
                val crc = crc32(u.image, 0, u.image.size)
                val signed = u.lengths[0] + u.lengths[1]
                val sha = MessageDigest.getInstance("SHA-256").digest(u.image.copyOf(signed))
                when {
                    crc != b.getInt(0) -> ST_INVALID_CRC to ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc).array()
                    !u.image.copyOfRange(signed, u.image.size).contentEquals(sha) -> ST_SIG_INVALID to ByteArray(0)
                    else -> { u.finalized = true; ST_OK to ByteArray(0) }
                }
            }
            0x14 -> { update = null; ST_OK to ByteArray(0) }
            0x13 -> {
                if (u != null && u.finalized) version = u.version.joinToString(".")
                update = null
                ST_OK to ByteArray(0)
            }
            else -> ST_INVALID_COMMAND to ByteArray(0)
        }
    }

    private fun installed(): IntArray = version.split('.').map { it.toIntOrNull() ?: 0 }.toIntArray().copyOf(3)

    private fun compareVersions(a: IntArray, b: IntArray): Int =
        (0 until 3).map { a[it].compareTo(b[it]) }.firstOrNull { it != 0 } ?: 0

    // ---- the cable: driver and its one port ----

    private inner class Cable(val usbDevice: UsbDevice, private val bootloader: Boolean) : UsbSerialDriver, UsbSerialPort {
        private val lock = ReentrantLock()
        private val changed = lock.newCondition()
        private val outbox = ArrayDeque<ByteArray>()
        private var headOffset = 0
        private var queued = 0
        private val lineIn = StringBuilder()
        @Volatile var alive = true
        @Volatile private var opened = false

        override fun getDevice(): UsbDevice = usbDevice
        override fun getPorts(): List<UsbSerialPort> = listOf(this)
        override fun getDriver(): UsbSerialDriver = this

        /**
         * Accepts any connection, null included, and a second open on a port that is already open.
         * The library's ports reject a null connection and throw IOException when the port is
         * already open.
         */
        override fun open(connection: UsbDeviceConnection?) {
            if (!alive) throw IOException("device detached")
            opened = true
        }

        /**
         * Never fails, even on a port that is not open. The library's close throws IOException
         * when the port is already closed.
         */
        override fun close() {
            lock.withLock { opened = false; changed.signalAll() }
        }

        /**
         * Ignores all four arguments and only checks that the cable is alive, so any values pass.
         * The library's drivers apply the values to the device and throw IllegalArgumentException
         * for invalid ones, such as a non-positive baud rate.
         */
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            if (!alive) throw IOException("device detached")
        }

        override fun read(dest: ByteArray, timeoutMs: Int): Int {
            lock.withLock { return take(dest, timeoutMs) }
        }

        private fun take(dest: ByteArray, timeoutMs: Int): Int {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
            while (true) {
                if (!alive) throw IOException("device detached")
                if (!opened) throw IOException("port closed")
                if (queued > 0) break
                val left = deadline - System.nanoTime()
                if (timeoutMs > 0 && left <= 0) return 0
                if (timeoutMs > 0) changed.awaitNanos(left) else changed.await()
            }
            var n = 0
            while (n < dest.size && outbox.isNotEmpty()) {
                val head = outbox.first()
                val k = minOf(dest.size - n, head.size - headOffset)
                head.copyInto(dest, n, headOffset, headOffset + k)
                n += k
                headOffset += k
                if (headOffset == head.size) { outbox.removeFirst(); headOffset = 0 }
            }
            queued -= n
            changed.signalAll()
            return n
        }

        /**
         * timeoutMs is ignored, and the bytes are handled synchronously on the caller's thread, so
         * any reply is already queued when write returns. The library's write sends the bytes over
         * USB and can fail with a timeout exception.
         */
        override fun write(src: ByteArray, timeoutMs: Int) {
            if (!alive) throw IOException("device detached")
            if (!opened) throw IOException("port closed")
            synchronized(this) {
                if (bootloader) return bootloaderBytes(this, src)
                for (b in src) {
                    val ch = (b.toInt() and 0xFF).toChar()
                    if (ch == '\n') {
                        val line = lineIn.toString().trim()
                        lineIn.clear()
                        if (line.isNotEmpty()) appLine(this, line)
                    } else lineIn.append(ch)
                }
            }
        }

        /** Queues bytes for the host; stream frames are dropped whole while the host reads nothing. */
        fun send(bytes: ByteArray, droppable: Boolean = false) = lock.withLock {
            if (!alive || (droppable && queued > MAX_QUEUED)) return@withLock
            outbox.addLast(bytes)
            queued += bytes.size
            changed.signalAll()
        }

        fun awaitDrained(timeoutMs: Long) = lock.withLock {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (alive && queued > 0 && deadline - System.nanoTime() > 0) changed.awaitNanos(deadline - System.nanoTime())
        }

        fun kill() = lock.withLock {
            alive = false
            outbox.clear()
            queued = 0
            changed.signalAll()
        }
    }

    companion object {
        const val DEFAULT_UID = "4E4B44000102030405060708"
        const val VENDOR_ID = 0xCAFE
        const val PID_APP = 0x4002
        const val PID_BOOTLOADER = 0x4001
        const val HW_COMPAT = 0x01

        private val DEFAULT_SETTINGS = mapOf(
            "threshold" to "4.0", "band" to "5000 8000",
            "ch-threshold 2" to "4.0", "ch-band 2" to "5000 8000", "channel-enabled 2" to "0",
        )
        private val deviceNumbers = AtomicInteger(1)
        private const val REENUMERATE_MS = 300L
        private const val MAX_QUEUED = 4 shl 20

        private const val N = 1024
        private const val RATE = 44113
        private const val BLOCK_NS = N * 1_000_000_000L / RATE
        private const val NOISE_RMS = 300.0
        private const val BURST_AMP = 12000.0
        private const val BURST_HZ = 6600.0
        private const val BURST_TAU = 0.04 * RATE
        private const val BURST_OFFSET = RATE / 4          // first burst 0.25 s into the stream
        private const val BURST_PERIOD = 2L * RATE

        private val KDBL = "KDBL".toByteArray(Charsets.US_ASCII)
        private val OKBL = "OKBL".toByteArray(Charsets.US_ASCII)
        private const val MAX_IMAGE_BYTES = 1L shl 20
        private const val ST_OK = 0x00
        private const val ST_INVALID_COMMAND = 0x02
        private const val ST_INVALID_STATE = 0x03
        private const val ST_INVALID_LENGTH = 0x04
        private const val ST_INVALID_CRC = 0x05
        private const val ST_IMAGE_TOO_LARGE = 0x07
        private const val ST_SIG_INVALID = 0x09
        private const val ST_VERSION_ROLLBACK = 0x0B
        private val BL_NAMES = mapOf(
            0x01 to "PING", 0x02 to "GET_INFO", 0x11 to "WRITE_CHUNK", 0x12 to "FINALIZE",
            0x13 to "BOOT_APP", 0x14 to "ABORT", 0x15 to "BEGIN_UPDATE_V3",
        )

        private val HANN = DoubleArray(N) { 0.5 * (1 - cos(2 * PI * it / (N - 1))) }

        /** Hann-windowed power per bin (0 until N/2), full scale = 1, scaled by (N/2)^2. */
        private fun powerSpectrum(samples: ShortArray): DoubleArray {
            val re = DoubleArray(N) { samples[it] / 32768.0 * HANN[it] }
            val im = DoubleArray(N)
            var j = 0
            for (i in 1 until N) {
                var bit = N shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) { val t = re[i]; re[i] = re[j]; re[j] = t }
            }
            var len = 2
            while (len <= N) {
                for (start in 0 until N step len) for (k in 0 until len / 2) {
                    val a = -2 * PI * k / len
                    val (wr, wi) = cos(a) to sin(a)
                    val p = start + k
                    val q = p + len / 2
                    val xr = re[q] * wr - im[q] * wi
                    val xi = re[q] * wi + im[q] * wr
                    re[q] = re[p] - xr; im[q] = im[p] - xi
                    re[p] += xr; im[p] += xi
                }
                len = len shl 1
            }
            val half2 = (N / 2.0) * (N / 2.0)
            return DoubleArray(N / 2) { (re[it] * re[it] + im[it] * im[it]) / half2 }
        }

        private fun crc16(data: ByteArray, len: Int): Int {
            var crc = 0xFFFF
            for (i in 0 until len) {
                crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            return crc
        }

        private fun crc32(data: ByteArray, off: Int, len: Int): Int =
            CRC32().apply { update(data, off, len) }.value.toInt()
    }
}
