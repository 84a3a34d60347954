/*
 * Sends a patrol's GPS points to the tracking endpoint as one JSON POST and reports the outcome as
 * a Boolean. syncPoints first turns the points into GeoJSON Point objects with UTC timestamps via
 * convertToApiFormat, skipping any point with fewer than two coordinates. It then builds the
 * payload and hands the request to an HttpRequestExecutor, which runs on a copy of the shared
 * OkHttp client with the GPS sync timeout. The per-thread date formatter is the only shared
 * mutable state.
 */
package com.elmevex.gps

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.domain.entity.GpsPoint
import com.elmevex.shared.HttpRequestExecutor
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.TokenManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for sending batched GPS points to the API.
 * Handles conversion of points to GeoJSON and date formatting.
 */
class GpsSyncClient(
	private val tokenManager: TokenManager,
	private val gson: Gson
) {
	companion object {
		private const val TAG = "ElmeVex"
	}

	/**
	 * newBuilder copies the shared client's settings, so only the connect, read and write timeouts
	 * differ here, and all three use the same GPS sync limit.
	 */
	private val httpClient: OkHttpClient = PatrolHttpClient.sharedClient.newBuilder()
		.connectTimeout(PatrolSyncConstants.Gps.SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
		.readTimeout(PatrolSyncConstants.Gps.SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
		.writeTimeout(PatrolSyncConstants.Gps.SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
		.build()

	private val executor: HttpRequestExecutor = HttpRequestExecutor(httpClient, tokenManager)

	// SimpleDateFormat is not thread-safe, so each thread gets its own instance
	private val dateFormatter: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial { createDateFormatter() }

	/**
	 * Send GPS points to the API.
	 * @return true if successful or there was nothing to send, false otherwise
	 */
	suspend fun syncPoints(points: List<GpsPoint>, patrolId: String): Boolean {
		val apiPoints = convertToApiFormat(points)
		// If every point was skipped, nothing is sent and true is returned, so callers treat the
		// batch as done.
		if (apiPoints.size() == 0) {
			Log.d(TAG, "GPS: Sync - no valid points")
			return true
		}

		val baseUrl = tokenManager.getBaseUrl()
		val url = "$baseUrl/v1/mobile/gpsTracking/track"

		val payload = JsonObject().apply {
			addProperty("patrolId", patrolId)
			add("points", apiPoints)
		}

		val body = gson.toJson(payload).toRequestBody("application/json".toMediaType())
		val request = Request.Builder()
			.url(url)
			.post(body)
			.addHeader("Content-Type", "application/json")
			.addHeader("Accept", "application/json")

		// The handler only logs and signals success; any failure reaches the caller through the
		// Result the executor returns.
		val result = executor.execute(request) { response ->
			Log.d(TAG, "GPS: Sync success - ${apiPoints.size()} points")
			Result.success(Unit)
		}

		return result.isSuccess.also {
			if (!it) {
				result.exceptionOrNull()?.let { e ->
					Log.e(TAG, "GPS: Sync failed: ${e.message}")
				}
			}
		}
	}

	private fun convertToApiFormat(points: List<GpsPoint>): JsonArray {
		val apiPoints = JsonArray()
		val dateFormatter = this.dateFormatter.get()
		points.forEach { point ->
			if (point.coordinates.size >= 2) {
				val locationObj = JsonObject().apply {
					add("coordinates", gson.toJsonTree(point.coordinates))
					addProperty("type", "Point")
				}
				val pointObj = JsonObject().apply {
					add("location", locationObj)
					// Epoch milliseconds become an ISO-style UTC string, e.g. 0 gives
					// 1970-01-01T00:00:00.000Z.
					addProperty("timestamp", dateFormatter.format(Date(point.timestamp)))
				}
				apiPoints.add(pointObj)
			}
		}
		return apiPoints
	}

	// Cached per thread to avoid repeated allocations
	private fun createDateFormatter(): SimpleDateFormat {
		val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
		// UTC is required because the pattern appends a literal Z rather than the real offset.
		formatter.timeZone = TimeZone.getTimeZone("UTC")
		return formatter
	}
}
