/*
 * Turns fused location fixes into batches of GPS points for one patrol, keeps them in memory and
 * in MMKV, uploads them through syncClient and reports progress through eventEmitter.
 * startTracking restores any stored buffer and registers locationCallback on a dedicated handler
 * thread. Each fix passes through addGpsPoint, which filters it, numbers it, appends it and
 * triggers a persist, an event or a flush. Flushes send a snapshot of the buffer and, on success,
 * drop that many points from its head. gpsBuffer and sequenceNumber are shared under bufferLock,
 * MMKV writes run in order on persistDispatcher, and cleanup cancels the coroutine scope and ends
 * the handler thread.
 */
package com.elmevex.gps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.domain.entity.GpsPoint
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.TokenManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class GpsTrackingManager(
    private val context: Context,
    private val mmkv: MMKV,
    private val tokenManager: TokenManager,
    private val gson: Gson,
    private val eventEmitter: (eventName: String, eventData: WritableMap) -> Unit,
    private val syncClient: GpsSyncClient = GpsSyncClient(tokenManager, gson),
) {

    companion object {
        private const val TAG = "ElmeVex"
        /**
         * Caps the MMKV writes triggered by incoming fixes at one per 5000 ms; points accepted in
         * between are held only in memory until the next write.
         */
        private const val PERSIST_THROTTLE_MS = 5000L
        /**
         * Upper bound on the awaited upload that stopTracking runs before it removes location
         * updates.
         */
        private const val GPS_FLUSH_TIMEOUT_MS = 10000L
    }

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Location callbacks are delivered on this thread's looper, off the main thread; cleanup quits
     * it.
     */
    private val locationHandlerThread = HandlerThread("GpsLocationThread").apply { start() }
    private val locationHandler = Handler(locationHandlerThread.looper)
    /**
     * SupervisorJob keeps one failed flush or persist job from cancelling the others; cleanup
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Buffer writes run one at a time, in the order they were asked for.
    private val persistDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Set by compareAndSet in flushBuffer and cleared in invokeOnCompletion, which also runs when
     * the upload job fails or is cancelled.
     */
    private val flushInFlight = AtomicBoolean(false)

    /**
     * Read on the location thread and by callers on other threads, hence volatile.
     */
    @Volatile
    private var tracking = false
    @Volatile
    private var patrolId: String? = null
    @Volatile
    private var isOnline = true

    /**
     * Start of the current event window for shouldEmitEvent; 0 lets the first accepted point emit
     * at once.
     */
    private var lastEventTime = 0L
    /**
     * Last accepted fix, not the last received one; the distance filter and getLastLocation use
     * it.
     */
    private var lastLocation: Location? = null
    private var lastPersistTime = 0L
    /**
     * Incremented once per accepted point under bufferLock, persisted with the buffer and restored
     * by restoreBuffer, so numbering continues across a restart of the same patrol.
     */
    private var sequenceNumber = 0L

    /**
     * Oldest point first; overflow trimming and successful flushes both remove from the head.
     */
    private val gpsBuffer = mutableListOf<GpsPoint>()
    private val bufferLock = ReentrantLock()

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location of a batched result is used; earlier fixes in the same
            // result are dropped.
            result.lastLocation?.let { loc -> addGpsPoint(loc) }
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
            // Loss of availability is logged only; tracking state and buffer are unchanged.
            if (!availability.isLocationAvailable) {
                Log.w(TAG, "GPS: Location not available")
            }
        }
    }

    /**
     * Returns false when already tracking, when fine location is not granted (also emitting
     * onGpsTrackingError) or when the request throws. A missing background permission only logs.
     * The stored buffer is restored before updates are requested, so restored points come before
     * new ones and their sequence numbers continue. The patrol id is saved under
     * gps_tracking_patrol_id only after the request succeeds.
     */
    @SuppressLint("MissingPermission")
    fun startTracking(patrolId: String): Boolean {
        if (tracking) {
            Log.w(TAG, "GPS: Already tracking patrol ${this.patrolId}")
            return false
        }

        if (!hasForegroundLocationPermission()) {
            Log.e(TAG, "GPS: Missing foreground location permission")
            emitError("Missing foreground location permission")
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocationPermission()) {
            Log.w(TAG, "GPS: Missing background location permission - tracking may stop when app is backgrounded")
        }

        // Set before the request so the first callback finds a patrol; addGpsPoint still ignores
        // fixes until tracking is set below.
        this.patrolId = patrolId
        restoreBuffer(patrolId)

        // setWaitForAccurateLocation(false) lets coarse early fixes through; addGpsPoint then
        // drops any worse than DESIRED_ACCURACY_METERS.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, PatrolSyncConstants.Gps.UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(PatrolSyncConstants.Gps.FASTEST_UPDATE_INTERVAL_MS)
            .setMinUpdateDistanceMeters(PatrolSyncConstants.Gps.MIN_DISTANCE_METERS)
            .setWaitForAccurateLocation(false)
            .build()

        return try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                locationHandler.looper,
            )
            tracking = true
            mmkv.encode("gps_tracking_patrol_id", patrolId)

            Log.d(TAG, "GPS: Tracking started for patrol $patrolId")
            eventEmitter(
                "onGpsTrackingStarted",
                Arguments.createMap().apply {
                    putString("patrolId", patrolId)
                    putDouble("timestamp", System.currentTimeMillis().toDouble())
                },
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "GPS: Failed to start tracking", e)
            emitError("Failed to start tracking: ${e.message}")
            false
        }
    }

    /**
     * Does nothing when not tracking. Otherwise it tries one bounded, awaited upload, removes
     * location updates, persists the buffer if that upload did not succeed, clears all in-memory
     * state and finally emits onGpsTrackingStopped.
     */
    suspend fun stopTracking() {
        if (!tracking) {
            Log.w(TAG, "GPS: Not tracking")
            return
        }

        // Captured locally because this.patrolId is set to null below, yet the MMKV keys and the
        // stopped event still need it.
        val patrolId = this.patrolId
        var flushed = false

        try {
            // The flush is bounded so that stopping cannot hang on the network. On timeout or
            // error the unsent points stay saved for the next start of this patrol.
            flushed = withTimeout(GPS_FLUSH_TIMEOUT_MS) {
                flushBufferAndAwait()
            }
            Log.d(TAG, "GPS: Buffer flushed successfully before stop")
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "GPS: Flush timed out after ${GPS_FLUSH_TIMEOUT_MS}ms, proceeding with stop")
        } catch (e: Exception) {
            Log.e(TAG, "GPS: Error flushing buffer before stop", e)
        }

        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            Log.e(TAG, "GPS: Error removing location updates", e)
        }
        // Runs while this.patrolId is still set, because persistBufferImmediate returns at once on
        // a null patrol id. The write it queues lands before the persistDispatcher block below.
        if (!flushed) persistBufferImmediate()
        tracking = false
        this.patrolId = null
        lastLocation = null
        lastEventTime = 0
        lastPersistTime = 0

        // After this the unsent points of an unflushed patrol exist only in MMKV.
        bufferLock.withLock {
            gpsBuffer.clear()
            sequenceNumber = 0
        }

        // The persisted buffer and sequence are removed only after a successful flush.
        // restoreBuffer in the next startTracking for the same patrol then finds nothing. Writes
        // asked for earlier land first, and stopping returns once they have.
        mmkv.removeValueForKey("gps_tracking_patrol_id")
        withContext(persistDispatcher) {
            if (flushed) patrolId?.let {
                mmkv.removeValueForKey(PatrolSyncConstants.GpsKeys.buffer(it))
                mmkv.removeValueForKey(PatrolSyncConstants.GpsKeys.sequence(it))
            }
        }

        Log.d(TAG, "GPS: Tracking stopped for patrol $patrolId")
        eventEmitter(
            "onGpsTrackingStopped",
            Arguments.createMap().apply {
                if (patrolId != null) putString("patrolId", patrolId)
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            },
        )
    }

    fun isTracking() = tracking

    /**
     * Longitude comes first, the same order used for GpsPoint coordinates.
     */
    fun getLastLocation(): Pair<Double, Double>? =
        lastLocation?.let { Pair(it.longitude, it.latitude) }

    /**
     * Taken under the lock so the size is consistent with concurrent appends and removals.
     */
    fun getBufferSize(): Int = bufferLock.withLock { gpsBuffer.size }

    /**
     * Only a change from offline to online while tracking triggers a flush, and that flush is not
     * forced. For example, coming back online with fewer than BUFFER_SIZE points sends nothing
     * until the batch fills or flushBufferNow is called.
     */
    fun setOnline(online: Boolean) {
        val wasOffline = !isOnline
        isOnline = online

        if (wasOffline && online && tracking) {
            flushBuffer()
        }
    }

    /**
     * Skips the batch-size threshold only; an empty buffer, no patrol, offline state or a flush
     * already in flight still prevent sending.
     */
    fun flushBufferNow() {
        flushBuffer(force = true)
    }

    /**
     * The scope is cancelled first, so queued persists and uploads do not continue. The buffer,
     * the MMKV copy and the stored patrol id are left as they are, and no stopped event is
     * emitted.
     */
    fun cleanup() {
        scope.cancel()
        if (tracking) {
            try {
                fusedLocationClient.removeLocationUpdates(locationCallback)
            } catch (e: Exception) {
                Log.e(TAG, "GPS: Error removing location updates during cleanup", e)
            }
            tracking = false
        }
        locationHandlerThread.quitSafely()
    }

    /**
     * Filters run in this order: accuracy, age, coordinate range, distance from the last accepted
     * fix. A rejected fix leaves lastLocation unchanged, so small moves add up against the last
     * kept point. For example, two 4 m steps are each dropped when MIN_DISTANCE_METERS exceeds 4,
     * but the next step may then clear the threshold.
     */
    private fun addGpsPoint(location: Location) {
        if (!tracking || patrolId == null) return
        // A negative accuracy is rejected as well as one above the desired limit.
        if (location.accuracy < 0 || location.accuracy > PatrolSyncConstants.Gps.DESIRED_ACCURACY_METERS) {
            Log.d(TAG, "GPS: Point rejected - accuracy ${location.accuracy}m")
            return
        }

        // Age is measured against the fix's own time; a fix delivered late by more than
        // MAX_POINT_AGE_MS is dropped.
        val ageMs = System.currentTimeMillis() - location.time
        if (ageMs > PatrolSyncConstants.Gps.MAX_POINT_AGE_MS) {
            Log.d(TAG, "GPS: Point rejected - too old (${ageMs}ms)")
            return
        }

        if (!isValidCoordinate(location.latitude, location.longitude)) {
            Log.d(TAG, "GPS: Point rejected - invalid coordinates")
            return
        }

        lastLocation?.let { prev ->
            if (location.distanceTo(prev) < PatrolSyncConstants.Gps.MIN_DISTANCE_METERS) return
        }

        lastLocation = location

        bufferLock.withLock {
            // The number is taken before trimming, so dropped overflow points leave gaps. With a
            // buffer already at MAX_BUFFER_SIZE, one new point makes toRemove 1 and the oldest
            // point goes.
            sequenceNumber++
            val point = GpsPoint(
                coordinates = listOf(location.longitude, location.latitude),
                timestamp = location.time,
                accuracy = location.accuracy,
                altitude = location.altitude,
                speed = max(0f, location.speed),
                sequence = sequenceNumber,
            )
            gpsBuffer.add(point)

            if (gpsBuffer.size > PatrolSyncConstants.Gps.MAX_BUFFER_SIZE) {
                val toRemove = gpsBuffer.size - PatrolSyncConstants.Gps.MAX_BUFFER_SIZE
                gpsBuffer.subList(0, toRemove).clear()
                Log.w(TAG, "GPS: Buffer overflow - removed $toRemove oldest points")
            }
        }

        // Called outside bufferLock; persistBufferImmediate takes the lock itself to copy the
        // buffer.
        persistBufferThrottled()

        if (shouldEmitEvent()) {
            eventEmitter(
                "onGpsPoint",
                Arguments.createMap().apply {
                    putDouble("latitude", location.latitude)
                    putDouble("longitude", location.longitude)
                    putDouble("accuracy", location.accuracy.toDouble())
                    putDouble("timestamp", location.time.toDouble())
                    putInt("bufferSize", getBufferSize())
                },
            )
        }

        // flushBuffer repeats the size and online checks under its own conditions before sending.
        if (getBufferSize() >= PatrolSyncConstants.Gps.BUFFER_SIZE && isOnline) {
            flushBuffer()
        }
    }

    /**
     * Rejects NaN or infinite values, latitudes outside ±90, longitudes outside ±180, and the
     * exact point 0,0.
     */
    private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
        if (latitude.isNaN() || longitude.isNaN() || latitude.isInfinite() || longitude.isInfinite()) {
            return false
        }
        if (latitude < -90.0 || latitude > 90.0) return false
        if (longitude < -180.0 || longitude > 180.0) return false
        if (latitude == 0.0 && longitude == 0.0) return false  // Null Island
        return true
    }

    /**
     * Only fine location is checked; coarse location alone fails this test.
     */
    private fun hasForegroundLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBackgroundLocationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Not required before Android 10
        }
    }

    /**
     * Sends a snapshot in the background and returns at once. On success it removes as many points
     * from the head as were sent. For example, if 50 are sent and 3 arrive during the upload, the
     * buffer holds 53 and keeps the newest 3. minOf keeps the removal in range if the buffer
     * shrank meanwhile. On failure nothing is removed and the points wait for the next trigger.
     */
    private fun flushBuffer(force: Boolean = false) {
        val patrolId = this.patrolId ?: return

        val pointsToSend: List<GpsPoint>

        bufferLock.withLock {
            if (gpsBuffer.isEmpty()) {
                Log.d(TAG, "GPS: Flush skipped - empty buffer")
                return
            }
            if (!force && gpsBuffer.size < PatrolSyncConstants.Gps.BUFFER_SIZE) {
                Log.d(TAG, "GPS: Flush skipped - buffer size ${gpsBuffer.size} < 50")
                return
            }
            // The snapshot is taken under the lock but sent outside it, so location callbacks are
            // not blocked by network time.
            pointsToSend = gpsBuffer.toList()
        }

        // Checked after the snapshot, so being offline costs only a list copy.
        if (!isOnline) {
            Log.d(TAG, "GPS: Flush skipped - offline")
            return
        }

        // One flush is in flight at a time, so no points are sent twice; points that arrive
        // meanwhile wait for the next flush.
        if (!flushInFlight.compareAndSet(false, true)) return
        Log.d(TAG, "GPS: Flushing ${pointsToSend.size} points for patrol $patrolId")

        scope.launch {
            val success = syncClient.syncPoints(pointsToSend, patrolId)

            if (success) {
                bufferLock.withLock {
                    val removeCount = minOf(pointsToSend.size, gpsBuffer.size)
                    if (removeCount > 0) {
                        gpsBuffer.subList(0, removeCount).clear()
                    }
                }
                // Rewrites the stored copy so the points already sent are no longer kept in MMKV.
                persistBufferImmediate()

                eventEmitter(
                    "onGpsBatchSynced",
                    Arguments.createMap().apply {
                        putString("patrolId", patrolId)
                        putInt("syncedCount", pointsToSend.size)
                        putInt("remainingCount", getBufferSize())
                        putDouble("timestamp", System.currentTimeMillis().toDouble())
                    },
                )

                Log.d(TAG, "GPS: Batch synced - ${pointsToSend.size} points")
            } else {
                Log.e(TAG, "GPS: Sync failed")
            }
        }.invokeOnCompletion { flushInFlight.set(false) }
    }

    /**
     * Returns true when there is nothing to send (no patrol or an empty buffer), false when
     * offline or when the upload fails, and true after a successful upload. It does not check
     * flushInFlight.
     */
    private suspend fun flushBufferAndAwait(): Boolean {
        val patrolId = this.patrolId ?: return true

        val pointsToSend: List<GpsPoint>

        bufferLock.withLock {
            if (gpsBuffer.isEmpty()) {
                Log.d(TAG, "GPS: FlushAndAwait - empty buffer")
                return true
            }
            pointsToSend = gpsBuffer.toList()
        }

        // Offline, the buffer is written out instead and false is returned, so stopTracking keeps
        // the stored copy.
        if (!isOnline) {
            Log.d(TAG, "GPS: FlushAndAwait - offline, persisting buffer")
            persistBufferImmediate()
            return false
        }

        Log.d(TAG, "GPS: FlushAndAwait - syncing ${pointsToSend.size} points")

        // The upload runs on the IO dispatcher; stopTracking's withTimeout bounds how long the
        // caller waits for it.
        return withContext(Dispatchers.IO) {
            val success = syncClient.syncPoints(pointsToSend, patrolId)

            if (success) {
                bufferLock.withLock {
                    val removeCount = minOf(pointsToSend.size, gpsBuffer.size)
                    if (removeCount > 0) {
                        gpsBuffer.subList(0, removeCount).clear()
                    }
                }
                persistBufferImmediate()

                eventEmitter(
                    "onGpsBatchSynced",
                    Arguments.createMap().apply {
                        putString("patrolId", patrolId)
                        putInt("syncedCount", pointsToSend.size)
                        putInt("remainingCount", getBufferSize())
                        putDouble("timestamp", System.currentTimeMillis().toDouble())
                    },
                )

                Log.d(TAG, "GPS: FlushAndAwait - synced ${pointsToSend.size} points")
            } else {
                Log.e(TAG, "GPS: FlushAndAwait - sync failed, buffer preserved")
            }

            success
        }
    }

    /**
     * Writes a JSON object with patrolId, points, sequence and a write timestamp under the
     * patrol's buffer key, and also stores the sequence under its own key. restoreBuffer reads the
     * points and sequence from the JSON only.
     */
    private fun persistBufferImmediate() {
        val patrolId = this.patrolId ?: return

        // The copy is taken when the write is requested, and writes finish in that order.
        val pointsCopy: List<GpsPoint>
        val seqCopy: Long

        bufferLock.withLock {
            pointsCopy = gpsBuffer.toList()
            seqCopy = sequenceNumber
        }

        scope.launch(persistDispatcher) {
            val data = mapOf(
                "patrolId" to patrolId,
                "points" to pointsCopy.map { it.toMap() },
                "sequence" to seqCopy,
                "timestamp" to System.currentTimeMillis(),
            )

            val json = gson.toJson(data)
            mmkv.encode(PatrolSyncConstants.GpsKeys.buffer(patrolId), json)
            mmkv.encode(PatrolSyncConstants.GpsKeys.sequence(patrolId), seqCopy)
        }
    }

    /**
     * lastPersistTime starts at 0, so the first fix always writes. With fixes at t, t+2000 and
     * t+6000 ms, writes happen at t and t+6000.
     */
    private fun persistBufferThrottled() {
        val now = System.currentTimeMillis()
        if (now - lastPersistTime < PERSIST_THROTTLE_MS) return
        lastPersistTime = now
        persistBufferImmediate()
    }

    /**
     * With no stored buffer the in-memory buffer is left as it is. Points lacking a coordinates
     * array or a timestamp are skipped, and other missing fields default to zero. Any parse error
     * is logged and swallowed, so the buffer may end up partly restored.
     */
    private fun restoreBuffer(patrolId: String) {
        val json = mmkv.decodeString(PatrolSyncConstants.GpsKeys.buffer(patrolId), null) ?: return

        try {
            val data = gson.fromJson(json, JsonObject::class.java)
            val pointsArray = data.getAsJsonArray("points") ?: return

            bufferLock.withLock {
                gpsBuffer.clear()

                for (i in 0 until pointsArray.size()) {
                    val pointObj = pointsArray[i].asJsonObject

                    val coordinatesArray = pointObj.getAsJsonArray("coordinates") ?: continue
                    val coordinates = coordinatesArray.map { it.asDouble }

                    val timestamp = pointObj.get("timestamp")?.asLong ?: continue
                    val accuracy = pointObj.get("accuracy")?.asFloat ?: 0f
                    val altitude = pointObj.get("altitude")?.asDouble ?: 0.0
                    val speed = pointObj.get("speed")?.asFloat ?: 0f
                    val sequence = pointObj.get("sequence")?.asLong ?: 0L

                    gpsBuffer.add(
                        GpsPoint(
                            coordinates = coordinates,
                            timestamp = timestamp,
                            accuracy = accuracy,
                            altitude = altitude,
                            speed = speed,
                            sequence = sequence,
                        ),
                    )
                }

                // The counter comes from the top-level sequence in the JSON, not from the
                // separately stored sequence key.
                sequenceNumber = data.get("sequence")?.asLong ?: 0L
                Log.d(TAG, "GPS: Restored ${gpsBuffer.size} points from MMKV")
            }
        } catch (e: Exception) {
            Log.e(TAG, "GPS: Failed to restore buffer", e)
        }
    }

    /**
     * Fixed-window throttle: the first call after EVENT_THROTTLE_MS has passed since the last
     * emitted event returns true and starts a new window.
     */
    private fun shouldEmitEvent(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastEventTime >= PatrolSyncConstants.Gps.EVENT_THROTTLE_MS) {
            lastEventTime = now
            return true
        }
        return false
    }

    private fun emitError(message: String) {
        // The patrol id is included only when one is set.
        val patrolId = this.patrolId
        eventEmitter(
            "onGpsTrackingError",
            Arguments.createMap().apply {
                if (patrolId != null) putString("patrolId", patrolId)
                putString("error", message)
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            },
        )
    }
}
