/*
 * Groups connect, read and write timeouts in milliseconds into one immutable value; the two
 * presets take their numbers from PatrolSyncConstants.Timeouts, so changing those constants
 * changes every caller that uses a preset.
 */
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
         * Arguments are positional, so they must stay in the order connect, read, write.
         */
        val FOREGROUND = HttpClientConfig(
            PatrolSyncConstants.Timeouts.FOREGROUND_CONNECT_MS,
            PatrolSyncConstants.Timeouts.FOREGROUND_READ_MS,
            PatrolSyncConstants.Timeouts.FOREGROUND_WRITE_MS,
        )
        val BACKGROUND = HttpClientConfig(
            PatrolSyncConstants.Timeouts.BACKGROUND_CONNECT_MS,
            PatrolSyncConstants.Timeouts.BACKGROUND_READ_MS,
            PatrolSyncConstants.Timeouts.BACKGROUND_WRITE_MS,
        )
    }
}
