package com.norrilia.v3.update

/**
 * Endpoints, timeouts and limits shared by the update manifest fetch,
 * downloader and installer.
 */
object UpdateConfig {
    /** Base URL of the update backend. No trailing slash. */
    val BASE_URL: String get() = System.getProperty("norrilia.backend") ?: "https://updates.example"

    /** Endpoint that returns the published Android APK manifest. */
    const val MANIFEST_PATH: String = "/api/version/android"

    /** Connect timeout for manifest GET. */
    const val CONNECT_TIMEOUT_MS: Int = 5000

    /** Read timeout for manifest GET. */
    const val READ_TIMEOUT_MS: Int = 10000

    /** Connect timeout for APK download. */
    const val DOWNLOAD_CONNECT_TIMEOUT_MS: Int = 10000

    /** Read timeout for APK download. */
    const val DOWNLOAD_READ_TIMEOUT_MS: Int = 30000

    /** Subfolder for cached APK files. */
    const val DOWNLOAD_DIR: String = "updates"

    /** Hard cap on download retry count after a checksum mismatch. */
    const val MAX_CHECKSUM_RETRIES: Int = 1

    /** Streaming chunk size for the download InputStream reader. */
    const val DOWNLOAD_CHUNK_BYTES: Int = 64 * 1024
}
