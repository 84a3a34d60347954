package com.elmevex.shared

/**
 * HTTP client timeouts, with presets for foreground and background use.
 */
data class HttpClientConfig(
    val connectTimeoutMs: Long,
    val readTimeoutMs: Long,
    val writeTimeoutMs: Long,
) {
    companion object {
        /**
         * Foreground allows longer waits for every phase; background connects faster and gives
         * reads and writes 15 seconds.
         */
        val FOREGROUND = HttpClientConfig(30_000, 30_000, 30_000)
        val BACKGROUND = HttpClientConfig(10_000, 15_000, 15_000)
    }
}
