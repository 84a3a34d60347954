package com.elmevex.gps

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Facade for GPS tracking that abstracts service lifecycle management.
 * 
 * Handles:
 * - Starting/stopping the foreground service
 * - Coroutine-based async operations
 */
class GpsFacade(
	private val context: Context,
	private val scope: CoroutineScope,
	private val gpsTrackingManager: GpsTrackingManager
) {
	
	companion object {
		private const val TAG = "ElmeVex"
	}
	
	/**
	 * Start GPS tracking for a patrol.
	 * @param patrolId The patrol ID to track
	 * @return true if tracking started, false if failed
	 */
	fun startTracking(patrolId: String): Boolean {
		// Returns false on any exception from the manager, and then no service is started.
		return try {
			val started = gpsTrackingManager.startTracking(patrolId)
			if (started) {
				// The foreground service is started only after the manager reports success.
				startService(patrolId)
			}
			started
		} catch (e: Exception) {
			Log.e(TAG, "Failed to start GPS tracking", e)
			false
		}
	}
	
	/**
	 * Stop GPS tracking asynchronously.
	 */
	fun stopTracking() {
		// Returns at once; the stop happens later on the given scope, so isTracking() may still be
		// true right after this call.
		scope.launch {
			stopTrackingSuspend()
		}
	}
	
	/**
	 * Stop GPS tracking (suspend version for use within coroutines).
	 */
	suspend fun stopTrackingSuspend() {
		// The manager is stopped before the service; if it throws, stopService is skipped and only
		// a log entry is left.
		try {
			gpsTrackingManager.stopTracking()
			stopService()
		} catch (e: Exception) {
			Log.e(TAG, "Failed to stop GPS tracking", e)
		}
	}
	
	/**
	 * Check if currently tracking.
	 */
	fun isTracking(): Boolean = gpsTrackingManager.isTracking()
	
	/**
	 * Get last known location.
	 */
	fun getLastLocation(): Pair<Double, Double>? = gpsTrackingManager.getLastLocation()
	
	/**
	 * Get GPS buffer size.
	 */
	fun getBufferSize(): Int = gpsTrackingManager.getBufferSize()
	
	/**
	 * Flush GPS buffer immediately.
	 */
	fun flushBuffer() {
		gpsTrackingManager.flushBufferNow()
	}
	
	/**
	 * Set online status for GPS sync.
	 */
	fun setOnline(online: Boolean) {
		gpsTrackingManager.setOnline(online)
	}
	
	/**
	 * Clean up GPS tracking resources.
	 */
	fun cleanup() {
		gpsTrackingManager.cleanup()
	}
	
	/**
	 * Failures to start the service are logged and swallowed, so startTracking can return true
	 * with no service running.
	 */
	private fun startService(patrolId: String) {
		try {
			Intent(context, GpsTrackingService::class.java).apply {
				action = "com.elmevex.gps.START"
				putExtra("patrol_id", patrolId)
			}.also { intent ->
				ContextCompat.startForegroundService(context, intent)
			}
			Log.d(TAG, "GPS service started for patrol $patrolId")
		} catch (e: Exception) {
			Log.e(TAG, "Failed to start GPS service", e)
		}
	}
	
	/**
	 * Uses startService with a STOP action rather than stopService, so the service handles its own
	 * shutdown.
	 */
	private fun stopService() {
		try {
			Intent(context, GpsTrackingService::class.java).apply {
				action = "com.elmevex.gps.STOP"
			}.also { intent ->
				context.startService(intent)
			}
			Log.d(TAG, "GPS service stop requested")
		} catch (e: Exception) {
			Log.e(TAG, "Failed to stop GPS service", e)
		}
	}
}
