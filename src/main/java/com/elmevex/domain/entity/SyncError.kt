package com.elmevex.domain.entity

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Errors that can occur during sync operations.
 * Supports both typed sealed class and string-based detection.
 */
sealed class SyncError(open val message: String) {

	/**
	 * Falls back to a fixed text when the cause has no message, so message is never null.
	 */
	data class Network(val cause: Throwable) : SyncError(cause.message ?: "Network error")

	data class Timeout(val durationMs: Long = 0) : SyncError("Timeout after ${durationMs}ms")

	data class Http(val code: Int, override val message: String) : SyncError(message)

	data class Unknown(override val message: String) : SyncError(message)

	/**
	 * Timeouts count as network errors as well as disconnections.
	 */
	val isNetworkError: Boolean
		get() = this is Network || this is Timeout

	val isServerError: Boolean
		get() = this is Http && code in 500..599

	/**
	 * Only 400, 404 and 422 are permanent; other 4xx codes such as 401 or 429 are not.
	 */
	val isPermanent: Boolean
		get() = this is Http && code in listOf(400, 404, 422)

	companion object {
		// SocketTimeoutException is an IOException, so it must be matched before the IOException
		// branch or it would become Network.
		fun fromException(e: Throwable): SyncError = when (e) {
			is SocketTimeoutException -> Timeout()
			is UnknownHostException -> Network(e)
			is IOException -> {
				val msg = e.message?.lowercase() ?: ""
				when {
					// An IOException is Timeout only when its message mentions "timeout"; every
					// other IOException, including those with no message, becomes Network.
					msg.contains("timeout") -> Timeout()
					msg.contains("unreachable") -> Network(e)
					msg.contains("connection refused") -> Network(e)
					msg.contains("no route") -> Network(e)
					else -> Network(e)
				}
			}
			else -> Unknown(e.message ?: "Unknown error")
		}

		fun fromHttpResponse(code: Int, statusMessage: String?): SyncError =
			Http(code, statusMessage ?: "HTTP $code")

		/**
		 * Converts a string error message to a SyncError.
		 * Used where handlers return string errors.
		 *
		 * Detects:
		 * - HTTP status codes from API error messages
		 * - Common exception messages (UnknownHostException, timeout, etc.)
		 */
		fun fromString(error: String): SyncError {
			// Try to extract HTTP status code from common error message patterns
			val httpCodePattern = Regex("""API error:\s*(\d{3})""")
			// Only the first match is used, so "API error: 503" gives Http(503) with the whole
			// string kept as the message.
			val httpCodeMatch = httpCodePattern.find(error)
			if (httpCodeMatch != null) {
				val code = httpCodeMatch.groupValues[1].toIntOrNull()
				if (code != null) {
					return Http(code, error)
				}
			}

			// Detect network errors by common exception messages
			val networkErrors = listOf(
				"Unable to resolve host",
				"No address associated with hostname",
				"Network is unreachable",
				"Connection refused",
				"Connection reset",
				"UnknownHostException",
				"ConnectException",
				"NoRouteToHostException",
				"SSLHandshakeException",
				"SSLException",
				"Failed to connect"
			)
			// Network phrases are checked before timeout phrases, so a message holding both
			// becomes Network.
			if (networkErrors.any { error.contains(it, ignoreCase = true) }) {
				return Network(IOException(error))
			}

			// Detect timeout errors
			val timeoutErrors = listOf(
				"timeout",
				"ETIMEDOUT",
				"SocketTimeoutException",
				"Connection timed out"
			)
			// Matching ignores case, so "Read Timeout" and "TIMEOUT" both give Timeout.
			if (timeoutErrors.any { error.contains(it, ignoreCase = true) }) {
				return Timeout()
			}

			// Default to Unknown
			return Unknown(error)
		}
	}
}
