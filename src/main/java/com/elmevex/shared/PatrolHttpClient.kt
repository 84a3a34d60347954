/*
 * Sends the patrol app's JSON requests to a REST API over OkHttp, adding a bearer token to every
 * call except the health check. Endpoint helpers collect the fields that are present into a map,
 * build a URL from the token manager's base URL, and pass it to post or get. post serializes the
 * map with Gson and retries on 401, server errors and I/O failures by calling itself with a higher
 * attempt count. Network work runs on Dispatchers.IO, and handled failures come back as failed
 * Result values. All instances share one process-wide OkHttp client and differ only in the
 * timeouts from their HttpClientConfig.
 */
package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Callers choose the timeout profile through config, which defaults to FOREGROUND. The optional
 * networkErrorListener is told only when an I/O error ends a get or the last post attempt.
 */
class PatrolHttpClient(
    private val tokenManager: TokenManager,
    private val gson: Gson,
    config: HttpClientConfig = HttpClientConfig.FOREGROUND,
    private val networkErrorListener: NetworkErrorListener? = null
) {
    // Derived from the shared client with this instance's timeouts.
    private val client: OkHttpClient = sharedClient.newBuilder()
        .connectTimeout(config.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(config.readTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(config.writeTimeoutMs, TimeUnit.MILLISECONDS)
        .build()

    companion object {
        private const val TAG = "ElmeVex"

        /** Process-wide OkHttp client — shares the connection pool, TLS session
         *  cache, and dispatcher across all instances. Per-instance timeouts are
         *  applied by newBuilder(). */
        val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Perform an authenticated GET request. Returns the raw response body string.
     */
    suspend fun get(url: String, authToken: String? = null): Result<String> {
        // An explicit token wins over the stored one. With neither, the call fails before any
        // request is built, and the listener is not told.
        val token = authToken ?: tokenManager.getAuthToken()
            ?: return Result.failure(Exception("No auth token"))

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Accept", "application/json")
                    .build()

                val response = client.newCall(request).execute()

                // On success the whole body is read into a string, which also closes it. A missing
                // body gives an empty string rather than a failure.
                if (response.isSuccessful) {
                    Result.success(response.body?.string() ?: "")
                } else {
                    // Non-2xx responses are closed here because their body is never read. The
                    // status code stays readable after close.
                    response.close()
                    Result.failure(Exception("GET failed with status ${response.code}"))
                }
            } catch (e: IOException) {
                // get makes a single attempt, so any I/O failure reaches the listener at once.
                networkErrorListener?.onNetworkError()
                Result.failure(e)
            }
        }
    }

    /**
     * Send POST to the API with retry policy (3 attempts with exponential backoff)
     * @param url Full endpoint URL
     * @param body Request body
     * @param authToken Optional auth token (if not provided, will get from TokenManager)
     * @param attempt Internal retry counter (default 0)
     */
    suspend fun post(url: String, body: Map<String, Any>, authToken: String? = null, attempt: Int = 0): Result<Unit> {
        // Retries pass the token they used explicitly, so TokenManager is asked for a token only
        // on the first call.
        val token = authToken ?: tokenManager.getAuthToken()
            ?: return Result.failure(Exception("No auth token"))

        // attempt counts earlier tries. Once it reaches MAX_RETRIES the call gives up without a
        // request and without telling the listener. The I/O branch below has its own limit of
        // three tries, so whichever limit is lower applies to I/O failures.
        if (attempt >= PatrolSyncConstants.Retry.MAX_RETRIES) {
            return Result.failure(Exception("Max retries exceeded"))
        }

        return withContext(Dispatchers.IO) {
            try {
                val jsonBody = gson.toJson(body)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build()

                val response = client.newCall(request).execute()

                when {
                    // Any 2xx status counts as success; the body is ignored and the response
                    // closed.
                    response.code in 200..299 -> Result.success(Unit).also { response.close() }
                    response.code == 401 -> {
                        // Token expired or invalid, try to refresh token
                        response.close()
                        // Each 401 triggers a refresh. If TokenManager returns a new token, the
                        // request is resent with it and attempt+1, so repeated 401s each cost a
                        // refresh until the retry limit stops them.
                        val newToken = tokenManager.refreshAuthToken()
                        if (newToken != null) {
                            // Retry with new token
                            post(url, body, newToken, attempt + 1)
                        } else {
                            Result.failure(Exception("Authentication failed"))
                        }
                    }
                    response.code >= 500 -> {
                        // Exponential backoff retry: 1s, 2s, 4s
                        Log.w(TAG, "Server error ${response.code}, attempt ${attempt + 1}/3")
                        response.close()
                        // The delay doubles per attempt: attempt 0 waits BASE_DELAY_MS, attempt 1
                        // twice that, and attempt 2 four times that. The retry reuses the same
                        // token.
                        kotlinx.coroutines.delay((1 shl attempt) * PatrolSyncConstants.Retry.BASE_DELAY_MS)
                        post(url, body, token, attempt + 1)
                    }
                    else -> {
                        // Other statuses, such as 400 or 404, are not retried, and the error body
                        // text goes into the failure message.
                        val errorBody = response.body?.string() ?: "Unknown error"
                        Result.failure(Exception("API error: ${response.code} - $errorBody"))
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "Request failed, attempt ${attempt + 1}/3", e)
                // Attempts 0 and 1 retry after the same doubling delay, so an I/O failure gets
                // three tries in total and only the third reaches the listener.
                if (attempt < 2) {
                    // Retry up to 2 more times
                    kotlinx.coroutines.delay((1 shl attempt) * PatrolSyncConstants.Retry.BASE_DELAY_MS)
                    post(url, body, token, attempt + 1)
                } else {
                    networkErrorListener?.onNetworkError()
                    Result.failure(e)
                }
            }
        }
    }

    /**
     * Record checkpoint visit
     * POST /patrols/{id}/visit
     */
    suspend fun visitCheckpoint(patrolId: String, checkpointVisitId: String, startedAt: String? = null, endedAt: String? = null): Result<Unit> {
        // Optional fields are added only when non-null because the map holds non-null values.
        // Absent fields are left out of the JSON rather than sent as null.
        val body = mutableMapOf<String, Any>(
            "checkpointVisitId" to checkpointVisitId
        )
        startedAt?.let { body["startedAt"] = it }
        endedAt?.let { body["endedAt"] = it }

        // The base URL is read from TokenManager on every call, so a changed server address
        // applies to the next request.
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/visit"
        return post(url, body)
    }

    /**
     * Add sensor measurement
     * POST /patrols/{id}/sensors
     */
    suspend fun addSensor(patrolId: String, checkpointVisitId: String, sensorId: String, value: Double, note: String? = null, actionAt: String? = null): Result<Unit> {
        Log.d(TAG, "add_sensor: patrolId=$patrolId, checkpointVisitId=$checkpointVisitId, sensorId=$sensorId, value=$value, actionAt=$actionAt")

        // value is a Double, which Gson writes as a JSON number.
        val body = mutableMapOf<String, Any>(
            "checkpointVisitId" to checkpointVisitId,
            "sensorId" to sensorId,
            "value" to value
        )
        note?.let { body["note"] = it }
        actionAt?.let { body["actionAt"] = it }

        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/sensors"
        return post(url, body)
    }

    /**
     * Add work log on checkpoint
     * POST /patrols/{id}/works
     */
    suspend fun addWork(patrolId: String, checkpointVisitId: String, description: String, note: String, actionAt: String? = null): Result<Unit> {
        Log.d(TAG, "add_work: checkpointVisitId=$checkpointVisitId, description=$description, note=$note, actionAt=$actionAt")

        // Unlike the optional fields, description and note are always sent, even when empty.
        val body = mutableMapOf<String, Any>(
            "checkpointVisitId" to checkpointVisitId,
            "description" to description,
            "note" to note
        )
        actionAt?.let { body["actionAt"] = it }

        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/works"
        return post(url, body)
    }

    /**
     * Add issue on checkpoint
     * POST /patrols/{id}/issues
     */
    suspend fun addIssue(patrolId: String, checkpointVisitId: String, description: String, note: String, actionAt: String? = null): Result<Unit> {
        Log.d(TAG, "add_issue: checkpointVisitId=$checkpointVisitId, description=$description, note=$note, actionAt=$actionAt")

        // The body has the same shape as in addWork; only the endpoint path differs.
        val body = mutableMapOf<String, Any>(
            "checkpointVisitId" to checkpointVisitId,
            "description" to description,
            "note" to note
        )
        actionAt?.let { body["actionAt"] = it }

        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/issues"
        return post(url, body)
    }

    /**
     * Add comment to patrol
     * POST /patrols/{id}/comments
     */
    suspend fun addComment(patrolId: String, text: String, actionAt: String? = null): Result<Unit> {
        // The body carries no checkpointVisitId, only text and an optional actionAt.
        val body = mutableMapOf<String, Any>(
            "text" to text
        )
        actionAt?.let { body["actionAt"] = it }

        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/comments"
        return post(url, body)
    }

    /**
     * Get patrol data from API
     * GET /patrols/{id}
     */
    suspend fun getPatrolData(patrolId: String): Result<String> {
        // Returns the raw JSON string, and parsing is left to the caller.
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId"
        return get(url)
    }

    /**
     * Create alert
     * POST /alerts
     */
    suspend fun createAlert(type: String, coordX: Double?, coordY: Double?, patrolId: String? = null): Result<Unit> {
        val body = mutableMapOf<String, Any>(
            "type" to type
        )
        // Location is sent only when both coordinates are present; if one is missing, the alert
        // goes without a location. Because hasCoords checked both, the non-null asserts below
        // cannot throw.
        val hasCoords = coordX != null && coordY != null
        if (hasCoords) {
            // The location is written as a GeoJSON-style Point with coordinates in X, Y order, for
            // example coordX 14.4 and coordY 50.1 give [14.4, 50.1].
            body["location"] = mapOf(
                "type" to "Point",
                "coordinates" to listOf(coordX!!, coordY!!)
            )
        }
        // patrolId is optional, so an alert can be sent without one.
        patrolId?.let { body["patrolId"] = it }

        val url = "${tokenManager.getBaseUrl()}/v1/mobile/alerts"
        return post(url, body)
    }

    /**
     * Health check endpoint
     * GET /health
     */
    suspend fun healthCheck(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // No Authorization header is added, so the health check works without any stored
                // token.
                val request = Request.Builder()
                    .url("${tokenManager.getBaseUrl()}/v1/health")
                    .get()
                    .addHeader("Accept", "application/json")
                    .build()

                val response = client.newCall(request).execute()
                val isHealthy = response.isSuccessful
                // The response is closed right away, and its code stays readable for the log
                // below.
                response.close()
                if (isHealthy) {
                    Log.d(TAG, "Health check passed")
                } else {
                    Log.w(TAG, "Health check failed with status ${response.code}")
                }
                isHealthy
            } catch (e: IOException) {
                // Unlike get and post, I/O failures here return false without notifying the
                // network error listener.
                Log.w(TAG, "Health check failed: ${e.message}")
                false
            }
        }
    }
}
