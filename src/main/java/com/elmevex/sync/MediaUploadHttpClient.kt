/*
 * Uploads a media file and links it to a patrol in five server steps: getPresignedUrl obtains an
 * upload URL and a file URL, uploadToS3 PUTs the file bytes to the upload URL,
 * notifyUploadFinished sends the file URL and receives a file ID, pollFileStatus waits on that ID
 * until processing ends, and attachFileToPatrol links the ID to a patrol. Every request goes
 * through one executor built on an upload client with longer timeouts. The S3 upload is the only
 * call sent through executeWithoutAuth. Each result is returned as a Kotlin Result instead of
 * being thrown.
 */
package com.elmevex.sync

import android.util.Log
import com.google.gson.Gson
import com.elmevex.shared.HttpRequestExecutor
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.TokenManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class MediaUploadHttpClient(
    private val tokenManager: TokenManager,
    private val gson: Gson
) {
    companion object {
        private const val TAG = "ElmeVex"
        private const val POLL_INTERVAL_MS = 5000L
        /**
         * 60 attempts with a 5000 ms pause after each gives about 300 seconds of waiting, plus the
         * time the requests themselves take.
         */
        private const val MAX_POLL_ATTEMPTS = 60  // Max 5 minutes
    }

    /**
     * newBuilder copies the shared client's configuration and replaces only the three timeouts, so
     * large file transfers get up to 120 seconds for each read or write.
     */
    private val uploadClient: OkHttpClient =
        PatrolHttpClient.sharedClient.newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

    /**
     * One executor serves every method, so authenticated calls and the S3 PUT all use the longer
     * timeouts of uploadClient.
     */
    private val executor = HttpRequestExecutor(uploadClient, tokenManager)

    /** Attach an uploaded file to a patrol (and optionally a checkpoint). */
    suspend fun attachFileToPatrol(
        patrolId: String,
        fileId: String,
        checkpointVisitId: String?
    ): Result<Unit> {
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/files"

        // When checkpointVisitId is null, the key is left out of the JSON entirely instead of
        // being sent as null.
        val body = mutableMapOf<String, String>().apply {
            put("fileId", fileId)
            checkpointVisitId?.let { put("checkpointVisitId", it) }
        }

        val requestBody = gson.toJson(body)
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")

        // The response body is never read, so success depends only on how the executor handles the
        // response.
        return executor.execute(request) { Result.success(Unit) }
    }

    /**
     * Requests a presigned upload URL.
     * Returns (presignedUploadUrl, fileUrl) pair.
     */
    suspend fun getPresignedUrl(
        contentType: String,
        organizationId: String,
        groupId: String
    ): Result<Pair<String, String>> {
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/files/upload/presignedUrl?organizationId=$organizationId&groupId=$groupId"

        val body = mapOf("contentType" to contentType)
        val requestBody = gson.toJson(body)
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")

        return executor.execute(request) { response ->
            val json = response.body?.string() ?: return@execute Result.failure<Pair<String, String>>(Exception("Empty response"))
            // The JSON is parsed into an untyped map, so the `as? String` casts below reject any
            // field the server sends with a type other than string.
            val map = gson.fromJson(json, Map::class.java)
            val presignedUrl = map["url"] as? String
                ?: return@execute Result.failure<Pair<String, String>>(Exception("No URL in response"))
            // If the server omits fileUrl, the upload URL is used for both values; for example,
            // {"url":"U"} gives the pair (U, U).
            val fileUrl = map["fileUrl"] as? String ?: presignedUrl
            Log.d(TAG, "getPresignedUrl response: presignedUrl=$presignedUrl, fileUrl=$fileUrl")
            Result.success(Pair(presignedUrl, fileUrl))
        }
    }

    /**
     * Notifies the server that the file upload is finished.
     * Returns the file ID from the server (used for polling and attachment).
     *
     * @param contentType MIME type of the uploaded file
     * @param fileUrl File URL returned by getPresignedUrl
     */
    suspend fun notifyUploadFinished(
        contentType: String,
        fileUrl: String,
        organizationId: String,
        groupId: String
    ): Result<String> {
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/files/upload/finished?organizationId=$organizationId&groupId=$groupId"

        val body = mapOf(
            "contentType" to contentType,
            "fileUrl" to fileUrl
        )
        Log.d(TAG, "notifyUploadFinished request: $url, payload: $body")
        val requestBody = gson.toJson(body)
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")

        return executor.execute(request) { response ->
            val json = response.body?.string() ?: return@execute Result.failure<String>(Exception("Empty response"))
            val map = gson.fromJson(json, Map::class.java)
            // A missing id, or an id sent as a JSON number (which Gson reads as a Double), fails
            // here with "No file ID in response".
            val fileId = map["id"] as? String
                ?: return@execute Result.failure<String>(Exception("No file ID in response"))
            Result.success(fileId)
        }
    }

    /**
     * Polls for file processing status.
     * Returns the download/preview URL when status is "ready".
     */
    suspend fun pollFileStatus(fileId: String): Result<String?> {
        // The whole polling loop runs on the IO dispatcher, including the delays between attempts.
        return withContext(Dispatchers.IO) {
            val pollUrl = "${tokenManager.getBaseUrl()}/v1/mobile/files/$fileId"

            var attempts = 0
            while (attempts < MAX_POLL_ATTEMPTS) {
                val request = Request.Builder()
                    .url(pollUrl)
                    .get()

                val result = executor.execute(request) { response ->
                    val json = response.body?.string() ?: ""

                    val map = gson.fromJson(json, Map::class.java)
                    // The status is lowercased, so "READY" and "Ready" both match the cases below.
                    val status = (map["status"] as? String)?.lowercase()
                    val url = map["url"] as? String

                    // A "ready" status that arrives without a url still yields success(null), so
                    // the loop keeps polling instead of returning.
                    when (status) {
                        "ready" -> Result.success<String?>(url)
                        "failed" -> {
                            // A server-supplied error text follows "Processing failed", so the
                            // early-exit check below ends polling with it.
                            val error = map["error"] as? String
                            Result.failure<String?>(Exception(error?.let { "Processing failed: $it" } ?: "Processing failed"))
                        }
                        else -> {
                            // pending, processing, null, or unknown - continue polling
                            Result.success(null)
                        }
                    }
                }

                // Extract result from the execute wrapper
                result.onSuccess { value ->
                    if (value != null) return@withContext Result.success(value)
                    // still processing, continue polling
                }
                // Failures are sorted by their message text. Messages containing "Processing
                // failed" or "API error" end polling at once, and any other failure is logged and
                // retried on the next attempt.
                result.onFailure { ex ->
                    if (ex.message?.contains("Processing failed") == true) {
                        return@withContext Result.failure(ex)
                    }
                    if (ex.message?.contains("API error") == true) {
                        return@withContext Result.failure(ex)
                    }
                    // Other error - log and continue polling
                    Log.w(TAG, "Poll error: ${ex.message}, attempt $attempts")
                }

                // The pause also follows an attempt that failed with a retryable error, so errors
                // count toward the same 60-attempt limit.
                delay(POLL_INTERVAL_MS)
                attempts++
            }

            // This is reached only when all 60 attempts ended without a ready URL or a terminal
            // failure.
            Result.failure(Exception("File processing timeout"))
        }
    }

    /**
     * Uploads raw file bytes to the presigned S3 URL.
     * No Authorization header — presigned URLs have auth baked in.
     */
    suspend fun uploadToS3(
        presignedUrl: String,
        file: File,
        contentType: String,
        onProgress: (Int) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // asRequestBody reads from the file while sending rather than loading it into memory
            // first, and file.length() gives the total used for progress.
            val fileBody = file.asRequestBody(contentType.toMediaType())
            // Progress is an integer percentage computed with Long arithmetic; for example, 512 of
            // 2048 bytes reports 25.
            val progressBody = ProgressRequestBody(fileBody, file.length()) { current, total ->
                onProgress((current * 100 / total).toInt())
            }

            val request = Request.Builder()
                .url(presignedUrl)
                .put(progressBody)
                .addHeader("Content-Type", contentType)
                .build()

            // A status from 200 to 299 is success; any other code becomes a failure that includes
            // the code, such as "S3 upload failed: 403".
            executor.executeWithoutAuth(request) { response ->
                if (response.code in 200..299) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("S3 upload failed: ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while building or sending the request come back as a failed Result
            // instead of propagating to the caller.
            Result.failure(e)
        }
    }
}
