/*
 * Sends authenticated OkHttp requests on the IO dispatcher and turns each response into a Result
 * through a caller-supplied handler. execute starts a recursive helper that re-reads the token,
 * puts a Bearer header on the shared builder and branches on the status: 2xx goes to the handler,
 * a first 401 refreshes the token, and 5xx or IOException can be retried with backoff if the
 * caller opts in. executeWithoutAuth sends a prebuilt request once.
 */
package com.elmevex.shared

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpRequestExecutor(
    private val client: OkHttpClient,
    private val tokenManager: TokenManager
) {

    /**
     * Both retry flags default to off, so a plain call sends once apart from a possible token
     * refresh; onResponse only ever sees 2xx responses.
     */
    suspend fun <T> execute(
        requestBuilder: Request.Builder,
        retryOn5xx: Boolean = false,
        retryOnNetwork: Boolean = false,
        maxRetries: Int = PatrolSyncConstants.Retry.MAX_RETRIES,
        onResponse: (okhttp3.Response) -> Result<T>
    ): Result<T> {
        return executeInternal(
            requestBuilder = requestBuilder,
            retryOn5xx = retryOn5xx,
            retryOnNetwork = retryOnNetwork,
            maxRetries = maxRetries,
            attempt = 0,
            isTokenRetry = false,
            onResponse = onResponse
        )
    }

    private suspend fun <T> executeInternal(
        requestBuilder: Request.Builder,
        retryOn5xx: Boolean,
        retryOnNetwork: Boolean,
        maxRetries: Int,
        attempt: Int,
        isTokenRetry: Boolean,
        onResponse: (okhttp3.Response) -> Result<T>
    ): Result<T> = withContext(Dispatchers.IO) {
        // The token is read again on every pass, so the pass after a refresh uses the new token
        // without it being passed along.
        val token = tokenManager.getAuthToken()
            ?: return@withContext Result.failure(Exception("No auth token"))

        // A maxRetries of zero or less fails here before any network call.
        if (attempt >= maxRetries) {
            return@withContext Result.failure(Exception("Max retries exceeded"))
        }

        // The same builder is reused on every pass; removing the old header first keeps exactly
        // one Authorization header.
        val request = requestBuilder
            .removeHeader("Authorization")
            .addHeader("Authorization", "Bearer $token")
            .build()

        try {
            val response = client.newCall(request).execute()
            when {
                response.code in 200..299 -> {
                    response.use { onResponse(it) }
                }
                
                // The repeat keeps the attempt count and sets isTokenRetry, so a second 401 in a
                // row falls through to the generic error branch.
                response.code == 401 && !isTokenRetry -> {
                    Log.d(TAG, "Got 401, attempting token refresh...")
                    response.close()
                    val refreshedToken = tokenManager.refreshAuthToken()
                    if (refreshedToken != null) {
                        Log.d(TAG, "Token refreshed, retrying request")
                        executeInternal(
                            requestBuilder = requestBuilder,
                            retryOn5xx = retryOn5xx,
                            retryOnNetwork = retryOnNetwork,
                            maxRetries = maxRetries,
                            attempt = attempt,
                            isTokenRetry = true,
                            onResponse = onResponse
                        )
                    } else {
                        Result.failure(Exception("Authentication failed"))
                    }
                }
                
                // With maxRetries 3 the passes are 0, 1 and 2; pass 2 cannot retry because 2 is
                // not below 2, so a 5xx there becomes an API error.
                response.code >= 500 && retryOn5xx && attempt < maxRetries - 1 -> {
                    Log.w(TAG, "Server error ${response.code}, attempt ${attempt + 1}/$maxRetries")
                    response.close()
                    // Backoff doubles per attempt: attempt 0 waits BASE_DELAY_MS, attempt 1 twice
                    // that, attempt 2 four times.
                    delay(PatrolSyncConstants.Retry.BASE_DELAY_MS * (1 shl attempt))
                    executeInternal(
                        requestBuilder = requestBuilder,
                        retryOn5xx = retryOn5xx,
                        retryOnNetwork = retryOnNetwork,
                        maxRetries = maxRetries,
                        attempt = attempt + 1,
                        isTokenRetry = false,
                        onResponse = onResponse
                    )
                }
                
                else -> {
                    // Reading the body consumes and closes it; the successful branch closes the
                    // response once onResponse has read it.
                    val errorBody = response.body?.string() ?: "Unknown error"
                    // Any other status, a repeated 401 or a 5xx that may not be retried ends here,
                    // with the body text in the message.
                    Result.failure(Exception("API error: ${response.code} - $errorBody"))
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Request failed, attempt ${attempt + 1}/$maxRetries", e)
            // Uses the same attempt bound as the 5xx branch; the retry resets isTokenRetry, so a
            // later 401 may refresh again.
            if (retryOnNetwork && attempt < maxRetries - 1) {
                delay(PatrolSyncConstants.Retry.BASE_DELAY_MS * (1 shl attempt))
                executeInternal(
                    requestBuilder = requestBuilder,
                    retryOn5xx = retryOn5xx,
                    retryOnNetwork = retryOnNetwork,
                    maxRetries = maxRetries,
                    attempt = attempt + 1,
                    isTokenRetry = false,
                    onResponse = onResponse
                )
            } else {
                Result.failure(e)
            }
        }
    }

    suspend fun <T> executeWithoutAuth(
        request: Request,
        onResponse: (okhttp3.Response) -> Result<T>
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val response = client.newCall(request).execute()
            // isSuccessful means 2xx, as on the authenticated path; a failure carries only the
            // status code, not the body.
            if (response.isSuccessful) {
                response.use { onResponse(it) }
            } else {
                response.close()
                Result.failure(Exception("Request failed: ${response.code}"))
            }
        } catch (e: IOException) {
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "ElmeVex"
    }
}
