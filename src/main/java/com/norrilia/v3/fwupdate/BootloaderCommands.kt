/*
 * Holds the shared protocol values for the bootloader link: USB IDs, frame start bytes, command
 * and status codes, the payload cap, and readable status names. BootloaderFrame.pack writes SOF_0
 * and SOF_1 and rejects payloads over MAX_PAYLOAD_BYTES. tryDecode clears RESPONSE_BIT with a 0x7F
 * mask, so a response's cmd matches the command constant that was sent.
 */
package com.norrilia.v3.fwupdate

/** Command IDs, status codes, USB VID/PIDs, and shared constants for the bootloader. */
object BootloaderCommands {
    // Bootloader & app USB identification
    const val VENDOR_ID = 0xCAFE
    const val BOOTLOADER_PRODUCT_ID = 0x4001
    const val APP_PRODUCT_ID = 0x4002

    // Frame layout
    const val SOF_0: Byte = 0x5A
    /**
     * 0xA5 is above Byte's signed range, so toByte() stores -91; tryDecode masks with 0xFF before
     * comparing, so the received byte still matches.
     */
    const val SOF_1: Byte = 0xA5.toByte()

    // Host -> device commands
    const val CMD_PING = 0x01
    const val CMD_GET_INFO = 0x02
    const val CMD_BEGIN_UPDATE_LEGACY = 0x10
    const val CMD_WRITE_CHUNK = 0x11
    const val CMD_FINALIZE = 0x12
    const val CMD_BOOT_APP = 0x13
    const val CMD_ABORT = 0x14
    const val CMD_BEGIN_UPDATE_V3 = 0x15

    // Response framing
    const val RESPONSE_BIT = 0x80

    // Status codes
    const val STATUS_OK = 0x00
    /**
     * Codes run from 0x00 to 0x0B without gaps; each one added needs its own branch in statusName.
     */
    const val STATUS_ERROR = 0x01
    const val STATUS_INVALID_COMMAND = 0x02
    const val STATUS_INVALID_STATE = 0x03
    const val STATUS_INVALID_LENGTH = 0x04
    const val STATUS_INVALID_CRC = 0x05
    const val STATUS_FLASH_ERROR = 0x06
    const val STATUS_IMAGE_TOO_LARGE = 0x07
    const val STATUS_METADATA_ERROR = 0x08
    const val STATUS_SIG_INVALID = 0x09
    const val STATUS_DECRYPT_ERROR = 0x0A
    const val STATUS_VERSION_ROLLBACK = 0x0B

    // ASCII text markers
    val KDBL = byteArrayOf('K'.code.toByte(), 'D'.code.toByte(), 'B'.code.toByte(), 'L'.code.toByte())
    val OKBL = byteArrayOf('O'.code.toByte(), 'K'.code.toByte(), 'B'.code.toByte(), 'L'.code.toByte())

    // Maximum data payload per frame
    const val MAX_PAYLOAD_BYTES = 256

    /**
     * Status bytes outside the listed codes fall to the else branch, for example 0x0C gives
     * "UNKNOWN(0x0C)".
     */
    fun statusName(status: Int): String = when (status) {
        STATUS_OK -> "OK"
        STATUS_ERROR -> "ERROR"
        STATUS_INVALID_COMMAND -> "INVALID_COMMAND"
        STATUS_INVALID_STATE -> "INVALID_STATE"
        STATUS_INVALID_LENGTH -> "INVALID_LENGTH"
        STATUS_INVALID_CRC -> "INVALID_CRC"
        STATUS_FLASH_ERROR -> "FLASH_ERROR"
        STATUS_IMAGE_TOO_LARGE -> "IMAGE_TOO_LARGE"
        STATUS_METADATA_ERROR -> "METADATA_ERROR"
        STATUS_SIG_INVALID -> "SIG_INVALID"
        STATUS_DECRYPT_ERROR -> "DECRYPT_ERROR"
        STATUS_VERSION_ROLLBACK -> "VERSION_ROLLBACK"
        else -> "UNKNOWN(0x%02X)".format(status)
    }
}
