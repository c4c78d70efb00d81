package com.norrilia.v3.fwupdate

/**
 * Flashes one [KdfwFile] over a [BootloaderTransport] whose handshake has already succeeded.
 *
 *   BEGIN      : CMD_BEGIN_UPDATE_V3, payload major, minor, patch, three u32 part lengths
 *   HEADER, CIPHERTEXT, SIGNATURE
 *              : CMD_WRITE_CHUNK per at most [CHUNK_BYTES], payload u32 offset + data; the offset
 *                counts from the start of the header, across the three parts
 *   FINALIZE   : CMD_FINALIZE, payload u32 CRC-32 of every byte sent
 *   BOOT_APP   : CMD_BOOT_APP
 *
 * Once BEGIN has been accepted, any failure sends CMD_ABORT (phase ABORT) best-effort before the
 * failure is returned. Blocking; call from a worker thread.
 */
class KdfwUpdater(
    private val transport: BootloaderTransport,
    private val image: KdfwFile,
) {
    enum class Phase { BEGIN, HEADER, CIPHERTEXT, SIGNATURE, FINALIZE, BOOT_APP, ABORT }

    interface Listener {
        fun onPhase(phase: Phase)
        fun onChunkProgress(uploaded: Long, total: Long)
        fun onLog(line: String)
    }

    sealed interface Outcome {
        data object Success : Outcome
        data class VersionRollback(
            val installedMajor: Int,
            val installedMinor: Int,
            val installedPatch: Int,
            val incomingMajor: Int,
            val incomingMinor: Int,
            val incomingPatch: Int,
        ) : Outcome
        /** [computed] is the device's CRC, [expected] the one the app sent. */
        data class CrcMismatch(val computed: Int, val expected: Int) : Outcome
        data object SignatureInvalid : Outcome
        data class DeviceError(val phase: Phase, val statusName: String) : Outcome
        data class TransportFailed(val phase: Phase, val reason: String) : Outcome
    }

    @Volatile private var canceled = false

    /** Stops [run] before its next chunk, which then aborts on the device. */
    fun cancel() { canceled = true }

    fun run(listener: Listener): Outcome {
        listener.onPhase(Phase.BEGIN)
        val begin = ByteArray(15)
        begin[0] = image.major.toByte()
        begin[1] = image.minor.toByte()
        begin[2] = image.patch.toByte()
        putU32(begin, 3, image.header.size)
        putU32(begin, 7, image.ciphertext.size)
        putU32(begin, 11, image.signature.size)
        val r = exchange(Phase.BEGIN, BootloaderCommands.CMD_BEGIN_UPDATE_V3, begin)
        // Nothing was started on the device, so a refused BEGIN needs no ABORT.
        if (r is Step.Failed) return r.outcome
        val b = (r as Step.Done).response
        if (b.status == BootloaderCommands.STATUS_VERSION_ROLLBACK && b.data.size >= 3) {
            return Outcome.VersionRollback(
                b.data[0].toInt() and 0xFF, b.data[1].toInt() and 0xFF, b.data[2].toInt() and 0xFF,
                image.major, image.minor, image.patch,
            )
        }
        if (b.status != BootloaderCommands.STATUS_OK) {
            return Outcome.DeviceError(Phase.BEGIN, BootloaderCommands.statusName(b.status))
        }
        val failure = upload(listener)
        if (failure != null) {
            listener.onPhase(Phase.ABORT)
            listener.onLog("abort after $failure: ${transport.sendCommand(BootloaderCommands.CMD_ABORT)}")
        }
        return failure ?: Outcome.Success
    }

    /** Everything after BEGIN; null on success, else the failure to report. */
    private fun upload(listener: Listener): Outcome? {
        val total = image.totalSize.toLong()
        var offset = 0
        for ((phase, part) in listOf(
            Phase.HEADER to image.header,
            Phase.CIPHERTEXT to image.ciphertext,
            Phase.SIGNATURE to image.signature,
        )) {
            listener.onPhase(phase)
            var at = 0
            while (at < part.size) {
                if (canceled) return Outcome.TransportFailed(phase, "canceled")
                val n = minOf(CHUNK_BYTES, part.size - at)
                val payload = ByteArray(4 + n)
                putU32(payload, 0, offset)
                System.arraycopy(part, at, payload, 4, n)
                expectOk(phase, BootloaderCommands.CMD_WRITE_CHUNK, payload)?.let { return it }
                at += n
                offset += n
                listener.onChunkProgress(offset.toLong(), total)
            }
        }

        listener.onPhase(Phase.FINALIZE)
        val crc = Crc32.compute(image.header + image.ciphertext + image.signature)
        val fin = ByteArray(4).also { putU32(it, 0, crc) }
        val r = exchange(Phase.FINALIZE, BootloaderCommands.CMD_FINALIZE, fin, FINALIZE_TIMEOUT_MS)
        if (r is Step.Failed) return r.outcome
        val f = (r as Step.Done).response
        when {
            f.status == BootloaderCommands.STATUS_INVALID_CRC && f.data.size >= 4 ->
                return Outcome.CrcMismatch(computed = getU32(f.data, 0), expected = crc)
            f.status == BootloaderCommands.STATUS_SIG_INVALID -> return Outcome.SignatureInvalid
            f.status != BootloaderCommands.STATUS_OK ->
                return Outcome.DeviceError(Phase.FINALIZE, BootloaderCommands.statusName(f.status))
        }

        listener.onPhase(Phase.BOOT_APP)
        return expectOk(Phase.BOOT_APP, BootloaderCommands.CMD_BOOT_APP, ByteArray(0))
    }

    private sealed interface Step {
        class Done(val response: BootloaderFrame.Response) : Step
        class Failed(val outcome: Outcome) : Step
    }

    private fun exchange(
        phase: Phase,
        cmd: Int,
        payload: ByteArray,
        timeoutMs: Int = BootloaderTransport.DEFAULT_TIMEOUT_MS,
    ): Step = when (val r = transport.sendCommand(cmd, payload, timeoutMs)) {
        is BootloaderTransport.Result.Ok -> Step.Done(r.response)
        is BootloaderTransport.Result.Timeout -> Step.Failed(Outcome.TransportFailed(phase, "timeout"))
        is BootloaderTransport.Result.WriteFailed -> Step.Failed(Outcome.TransportFailed(phase, "write failed: ${r.reason}"))
        is BootloaderTransport.Result.ReadFailed -> Step.Failed(Outcome.TransportFailed(phase, "read failed: ${r.reason}"))
    }

    private fun expectOk(phase: Phase, cmd: Int, payload: ByteArray): Outcome? =
        when (val r = exchange(phase, cmd, payload)) {
            is Step.Failed -> r.outcome
            is Step.Done -> if (r.response.status == BootloaderCommands.STATUS_OK) null
                else Outcome.DeviceError(phase, BootloaderCommands.statusName(r.response.status))
        }

    private fun putU32(b: ByteArray, at: Int, v: Int) {
        for (i in 0 until 4) b[at + i] = ((v ushr (8 * i)) and 0xFF).toByte()
    }

    private fun getU32(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or ((b[at + 3].toInt() and 0xFF) shl 24)

    companion object {
        /** Data bytes per WRITE_CHUNK; with the 4-byte offset the payload stays under 256. */
        const val CHUNK_BYTES = 248
        private const val FINALIZE_TIMEOUT_MS = 10_000
    }
}
