/*
 * Stand-in for the project's servers (update feed, firmware feed, transfer API and device
 * check-in): a JDK HttpServer on 127.0.0.1. start() sets the system property norrilia.backend to
 * its origin, which UpdateConfig, FwUpdateConfig, TransferManager and the check-in read; stop()
 * clears it. Its port is chosen at start.
 *
 * GET  /api/version/android            manifest of the APK blob it builds (sha256, size_bytes)
 * GET  /api/version/firmware           manifest of the .kdfw it builds (design section 6)
 * GET  /files/<name>                   those files, honouring Range (206 / 416)
 * POST /api/transfer/initiate|redeem|cancel   codes it issued; anything else 404 {"detail": ...}
 * POST /api/device/checkin             known boards answer unpaid; unknown uid -> {"known": false}
 *
 * The firmware it serves is signed the way KnockBoard's bootloader checks (see buildKdfw).
 */
package com.norrilia.v3.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.util.Collections
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject

class Backend {
    /** Version and build of the APK the android feed offers. */
    @Volatile var apkVersion = "1.0.15"
    @Volatile var apkBuild = 33

    /** Version of the .kdfw the firmware feed offers (newer than KnockBoard's 1.0.3). */
    @Volatile var firmwareVersion = "1.0.4"

    /** How many of the next file downloads have one byte flipped (their checksum won't match). */
    @Volatile var corruptDownloads = 0

    /** When true, the next file download has one byte flipped; then clears. */
    var corruptNextDownload: Boolean
        get() = corruptDownloads > 0
        set(value) { corruptDownloads = if (value) 1 else 0 }

    /** Ciphertext bytes of that .kdfw; set before the feed is first asked. */
    @Volatile var firmwareSize = 160 * 1024

    /** Board uids (any case) the check-in and transfer API know. */
    val knownUids: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add(KnockBoard.DEFAULT_UID.lowercase()) }

    private val requestLog = Collections.synchronizedList(mutableListOf<String>())

    /** One line per request served: "METHOD path status". */
    val log: List<String> get() = synchronized(requestLog) { requestLog.toList() }

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val files = ConcurrentHashMap<String, ByteArray>()

    private class Transfer(val id: String, val uid: String, val code: String, var open: Boolean = true)
    private val transfers = ConcurrentHashMap<String, Transfer>()
    private val owners = ConcurrentHashMap<String, String>()
    private val rnd = Random(7)

    val origin: String get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}"

    fun start(): Backend {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { ex ->
            try { handle(ex) } catch (t: Throwable) { respond(ex, 500, JSONObject().put("detail", t.toString())) }
        }
        s.start()
        server = s
        System.setProperty(PROPERTY, origin)
        return this
    }

    fun stop() {
        System.clearProperty(PROPERTY)
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ---- routes ----

    private fun handle(ex: HttpExchange): Int {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when {
            ex.requestMethod == "GET" && path == "/api/version/android" -> {
                val name = "android-$apkVersion-build-$apkBuild.apk"
                respond(ex, 200, manifest(name, apkVersion).put("build", apkBuild))
            }
            ex.requestMethod == "GET" && path == "/api/version/firmware" -> {
                val hw = query["hw_compat"]?.toIntOrNull()
                if (hw != null && hw < MIN_HW_COMPAT) respond(ex, 404, JSONObject().put("detail", "No firmware for this hardware."))
                else respond(ex, 200, manifest("firmware-$firmwareVersion.kdfw", firmwareVersion).put("min_hw_compat", MIN_HW_COMPAT))
            }
            ex.requestMethod == "GET" && path.startsWith("/files/") -> serveFile(ex, path.removePrefix("/files/"))
            ex.requestMethod == "POST" && path.startsWith("/api/") -> {
                val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
                val (code, json) = post(path, body)
                respond(ex, code, json)
            }
            else -> respond(ex, 404, JSONObject().put("detail", "Not found."))
        }
    }

    private fun manifest(name: String, version: String): JSONObject {
        val bytes = fileBytes(name) ?: error("no file $name")
        return JSONObject()
            .put("latest", version)
            .put("url", "$origin/files/$name")
            .put("notes", "Stand-in release $version.")
            .put("mandatory", false)
            .put("release_date", "2025-01-15")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("size_bytes", bytes.size.toLong())
    }

    /** Only the files the feeds offer now exist. */
    private fun fileBytes(name: String): ByteArray? = when (name) {
        "android-$apkVersion-build-$apkBuild.apk" -> files.getOrPut(name) { apkBlob(name) }
        "firmware-$firmwareVersion.kdfw" -> files.getOrPut(name) {
            val (ma, mi, pa) = (firmwareVersion.split('.').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)).take(3)
            buildKdfw(ma, mi, pa, Random(name.hashCode().toLong()).let { r -> ByteArray(firmwareSize).also(r::nextBytes) })
        }
        else -> null
    }

    private fun serveFile(ex: HttpExchange, name: String): Int {
        val bytes = fileBytes(name) ?: return respond(ex, 404, JSONObject().put("detail", "No such file."))
        val range = ex.requestHeaders.getFirst("Range")
        var from = 0
        var to = bytes.size - 1
        var status = 200
        if (range != null) {
            val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.trim())
            val start = m?.groupValues?.get(1)?.toLongOrNull()
            if (start == null || start >= bytes.size) {
                ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
                return respond(ex, 416, JSONObject().put("detail", "Range not satisfiable."))
            }
            from = start.toInt()
            m.groupValues[2].toLongOrNull()?.let { to = minOf(it, to.toLong()).toInt() }
            status = 206
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        }
        val body = bytes.copyOfRange(from, to + 1)
        if (corruptDownloads > 0 && body.isNotEmpty()) {
            corruptDownloads--
            body[body.size / 2] = (body[body.size / 2].toInt() xor 0xFF).toByte()
        }
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        return send(ex, status, body)
    }

    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val uid = body.optString("uid").lowercase()
        val known = uid in knownUids.map { it.lowercase() }
        fun detail(code: Int, text: String) = code to JSONObject().put("detail", text)
        return when (path) {
            "/api/device/checkin" -> 200 to if (known) checkin(uid) else JSONObject().put("known", false)
            "/api/transfer/initiate" -> {
                if (!known) return detail(404, "Unknown device.")
                transfers.values.filter { it.uid == uid }.forEach { it.open = false }
                val t = Transfer("tr-${transfers.size + 1}", uid, "%06d".format(rnd.nextInt(1_000_000)))
                transfers[t.code] = t
                200 to JSONObject().put("transfer_id", t.id).put("code", t.code)
                    .put("expires_at", Instant.now().plusSeconds(24 * 3600).toString())
            }
            "/api/transfer/redeem" -> {
                val t = transfers[body.optString("code")]?.takeIf { it.open }
                    ?: return detail(404, "Transfer code not found or expired.")
                if (t.uid != uid) return detail(403, "This code is for another board.")
                t.open = false
                owners[uid] = body.optString("buyer_name")
                200 to JSONObject().put("serial", "KD-" + uid.takeLast(6).uppercase()).put("owner_id", "owner-${t.id}")
            }
            "/api/transfer/cancel" -> {
                val t = transfers.values.firstOrNull { it.id == body.optString("transfer_id") && it.uid == uid && it.open }
                    ?: return detail(404, "No such transfer in progress.")
                t.open = false
                200 to JSONObject().put("status", "cancelled")
            }
            else -> detail(404, "Not found.")
        }
    }

    /** Unpaid: an overdue installment, a warning banner, updates and transfer off. */
    private fun checkin(uid: String): JSONObject {
        val payment = JSONObject()
            .put("status", "partial")
            .put("final_price_toman", 48_000_000L).put("paid_toman", 20_000_000L).put("balance_toman", 28_000_000L)
            .put("installments", JSONArray()
                .put(JSONObject().put("due_date", "2025-03-01").put("amount_toman", 14_000_000L).put("status", "overdue").put("expected_method", "card"))
                .put(JSONObject().put("due_date", "2025-04-01").put("amount_toman", 14_000_000L).put("status", "due").put("expected_method", "card")))
            .put("received", JSONArray()
                .put(JSONObject().put("paid_at", "2025-01-10").put("amount_toman", 20_000_000L).put("method", "cash").put("reference", "R-1001")))
        val status = JSONObject()
            .put("owner_name", owners[uid] ?: "First Owner")
            .put("in_warranty", true).put("warranty_start", "2025-01-10").put("warranty_months", 12)
            .put("payment", payment)
        val entitlements = JSONObject()
            .put("features", JSONObject().put("ota_firmware", false).put("ota_app", false).put("transfer", false))
            .put("fully_paid", false)
            .put("offline_grace_days", 14)
            .put("payment_status", "overdue")
            .put("banner", JSONObject().put("level", "warning")
                .put("text", "An installment is overdue. Updates and transfers are paused until it is paid."))
        return JSONObject().put("known", true).put("status", status).put("entitlements", entitlements)
    }

    private fun respond(ex: HttpExchange, code: Int, json: JSONObject): Int {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        return send(ex, code, json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray): Int {
        requestLog += "${ex.requestMethod} ${ex.requestURI.path} $code"
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
        return code
    }

    companion object {
        const val PROPERTY = "norrilia.backend"
        private const val MIN_HW_COMPAT = 1


        private fun apkBlob(name: String): ByteArray =
            ByteArray(300 * 1024).also { Random(name.hashCode().toLong()).nextBytes(it); "PK\u0003\u0004".toByteArray().copyInto(it) }

        /**
         * A .kdfw (design section 6): "KDFW" | 1 | major | minor | patch | header, ciphertext and
         * signature lengths (u32 LE) | CRC-32 of the three parts | the parts. The signature part is
         * the SHA-256 of header || ciphertext, the stand-in board's rule.
         */
        fun buildKdfw(major: Int, minor: Int, patch: Int, ciphertext: ByteArray): ByteArray {
            val header = "KDFW-HDR v$major.$minor.$patch".toByteArray(Charsets.US_ASCII)
            val signature = MessageDigest.getInstance("SHA-256").digest(header + ciphertext)
            val parts = header + ciphertext + signature
            val crc = CRC32().apply { update(parts) }.value.toInt()
            return ByteBuffer.allocate(24 + parts.size).order(ByteOrder.LITTLE_ENDIAN)
                .put("KDFW".toByteArray(Charsets.US_ASCII)).put(1).put(major.toByte()).put(minor.toByte()).put(patch.toByte())
                .putInt(header.size).putInt(ciphertext.size).putInt(signature.size).putInt(crc).put(parts)
                .array()
        }
    }
}
