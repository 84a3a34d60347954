package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Handles JWT token retrieval and refresh logic.
 */
class TokenManager(
    private val defaultMmkv: MMKV,
    private val client: OkHttpClient,
    private val gson: Gson,
) {
    companion object {
        private const val TAG = "ElmeVex"
    }

    // Token refresh mutex to prevent concurrent refresh attempts
    private val tokenRefreshMutex = Mutex()
    private var lastRefreshTime: Long = 0
    // Session state tracking
    var onSessionExpired: (() -> Unit)? = null

    // Session invalidation flag. Volatile: read and written from different threads.
    @Volatile
    private var sessionInvalidated = false

    /**
     * Gets the current authentication token from MMKV storage.
     * @return JWT token if available, null otherwise.
     */
    fun getAuthToken(): String? {
        return defaultMmkv.decodeString("auth.access_token", null)
    }

    /**
     * Gets the refresh token from MMKV storage.
     * @return Refresh token if available, null otherwise.
     */
    fun getRefreshToken(): String? {
        return defaultMmkv.decodeString("auth.refresh_token", null)
    }

    /**
     * Gets the base URL from MMKV storage.
     * @return API base URL if available.
     * @throws IllegalStateException if URL is not set in MMKV
     */
    fun getBaseUrl(): String {
        return defaultMmkv.decodeString("network.url", null)
            ?: throw IllegalStateException("[$TAG] network.url not set in MMKV. JS must call initStorage() before native sync.")
    }

    /**
     * Updates stored tokens after successful refresh.
     */
    fun updateTokens(
        accessToken: String,
        refreshToken: String,
    ) {
        // Check if session was invalidated
        if (sessionInvalidated) {
            Log.d(TAG, "Session invalidated, skipping token update")
            return
        }
        defaultMmkv.encode("auth.access_token", accessToken)
        defaultMmkv.encode("auth.refresh_token", refreshToken)
        defaultMmkv.encode("auth.last_refresh_time", System.currentTimeMillis())
        // The in-memory time is set separately from the stored one, so the 5 s check still works
        // if the stored value is cleared.
        lastRefreshTime = System.currentTimeMillis()
    }

    /**
     * Resets session state after a new login.
     */
    fun resetSessionState() {
        sessionInvalidated = false
        Log.d(TAG, "Session state reset - token refresh enabled")
    }

    /**
     * Invalidates the current session and blocks all token refresh attempts.
     */
    fun invalidateSession() {
        sessionInvalidated = true
        Log.d(TAG, "Session invalidated - token refresh blocked")
    }

    /**
     * Attempts to refresh the authentication token using the refresh token.
     * Uses a mutex to prevent concurrent refresh attempts and rate limiting.
     */
    suspend fun refreshAuthToken(): String? {
        // Returns null when the session is invalidated, no refresh token is stored, or the request
        // fails. Otherwise it returns the new token, or the current one if a refresh happened
        // within the last 5 s.
        return tokenRefreshMutex.withLock {
            // Check if session was invalidated
            if (sessionInvalidated) {
                Log.d(TAG, "Session invalidated, skipping token refresh")
                return@withLock null
            }

            // Skip if we just refreshed within the last 5 seconds
            val now = System.currentTimeMillis()
            // The cutoff is the later of the in-memory time and the stored time, so a refresh
            // saved to MMKV by another instance still counts even when this instance has never
            // refreshed.
            val lastRefresh = maxOf(lastRefreshTime, defaultMmkv.decodeLong("auth.last_refresh_time", 0L))
            // Callers queued on the mutex behind a refresh that just succeeded get the new token
            // here rather than posting the refresh token a second time. For example, a refresh
            // stored at t=1000 makes a call at t=4000 return the stored token.
            if (now - lastRefresh < PatrolSyncConstants.Timeouts.REFRESH_DEDUP_WINDOW_MS) {
                Log.d(TAG, "Token was recently refreshed, using current token")
                return@withLock getAuthToken()
            }

            val refreshToken = getRefreshToken()
            if (refreshToken == null) {
                Log.e(TAG, "Token refresh failed: No refresh token available")
                return@withLock null
            }

            // The blocking execute() runs on IO while the mutex stays locked, so concurrent
            // callers wait for this result.
            withContext(Dispatchers.IO) {
                try {
                    val baseUrl = getBaseUrl()
                    val refreshUrl = "$baseUrl/v1/mobile/auth/refresh"
                    Log.d(TAG, "Attempting token refresh to: $refreshUrl")

                    val jsonPayload = gson.toJson(mapOf("refreshToken" to refreshToken))
                    val requestBody = jsonPayload.toRequestBody("application/json".toMediaType())

                    val request =
                        Request
                            .Builder()
                            .url(refreshUrl)
                            .post(requestBody)
                            .build()

                    val response = client.newCall(request).execute()
                    // The body is read before isSuccessful is checked so it can be included in the
                    // failure log.
                    val body = response.body?.string()

                    if (response.isSuccessful) {
                        // If the body is null or not a JSON object, the failure lands in the catch
                        // below and null is returned.
                        val json = gson.fromJson(body, JsonObject::class.java)
                        val newAccessToken = json.get("accessToken")?.asString
                        val newRefreshToken = json.get("refreshToken")?.asString

                        if (newAccessToken != null && newRefreshToken != null) {
                            // If the session was invalidated while the request was in flight,
                            // updateTokens drops these tokens, but this method still returns
                            // newAccessToken to the caller.
                            updateTokens(newAccessToken, newRefreshToken)
                            Log.d(TAG, "Token refresh successful")
                            return@withContext newAccessToken
                        } else {
                            // The body of a successful refresh may hold a token, so it is not logged
                            Log.e(TAG, "Token refresh failed: Response missing tokens.")
                            return@withContext null
                        }
                    } else {
                        Log.e(TAG, "Token refresh failed with status ${response.code}: $body")
                        // 401 = Session expired, notify the listener
                        if (response.code == 401) {
                            Log.e(TAG, "[$TAG] SESSION EXPIRED - refresh token invalid")
                            // This does not set sessionInvalidated, so further refreshes are
                            // blocked only if the listener calls invalidateSession.
                            onSessionExpired?.invoke()
                        }
                        return@withContext null
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Token refresh failed with exception", e)
                    return@withContext null
                }
            }
        }
    }

    /**
     * Checks if a JWT token is present.
     */
    fun hasAuthToken(): Boolean = getAuthToken() != null
}
