/*
 * Gathers in one object the storage keys, operation and status names, event names, timeouts,
 * sensor thresholds and media limits that the module shares, plus a few small helpers. Per-patrol
 * keys come from builder functions that put the patrol id between a fixed "patrol." prefix and a
 * suffix, so each patrol's data sits under its own keys. The other keys are flat strings shared by
 * all patrols. Two classifier functions match an error message, ignoring case, against fixed
 * substring lists to tell connection failures apart from request errors that will not pass on
 * retry. PendingEntriesStorage builds its keys from PatrolKeys, and TimeUtils reads the stored
 * server time offset key.
 */
package com.elmevex.shared

/**
 * PatrolSyncConstants — единый источник всех ключей, имён событий и лимитов модуля.
 */
object PatrolSyncConstants {

    // ─────────────────────────────────────────────────────────────
    // MMKV Keys for patrol data via shared storage
    // ─────────────────────────────────────────────────────────────
    object PatrolKeys {
        /**
         * Each builder returns "patrol.<id>.<suffix>", so a patrol id "p7" gives
         * "patrol.p7.localData". The id is inserted exactly as given, so a stored value is only
         * found again when the caller passes the identical id string.
         */
        fun localData(patrolId: String) = "patrol.$patrolId.localData"
        fun visits(patrolId: String) = "patrol.$patrolId.visits"
        fun pendingEntries(patrolId: String) = "patrol.$patrolId.pendingEntries"
        fun pendingSensors(patrolId: String) = "patrol.$patrolId.pendingSensors"
        /**
         * Builds the same string as GpsKeys.buffer, so both helpers address one stored entry.
         * Changing the format here without changing it there would split the buffer across two
         * keys.
         */
        fun gpsBuffer(patrolId: String) = "patrol.$patrolId.gpsBuffer"
        fun patrolData(patrolId: String) = "patrol.$patrolId.data"
        /**
         * Returns exactly the same key as visits, so data written through either helper is read
         * back through the other.
         */
        fun patrolVisits(patrolId: String) = "patrol.$patrolId.visits"
        fun patrolSyncStatus(patrolId: String) = "patrol.$patrolId.syncStatus"
        fun checkpointCacheTimestamp(patrolId: String) = "patrol.$patrolId.checkpointCacheTimestamp"
        fun checkpointCache(patrolId: String) = "patrol.$patrolId.checkpointCache"
        /**
         * Returns the same key as patrolData; both names lead to the single entry
         * "patrol.<id>.data".
         */
        fun data(patrolId: String) = "patrol.$patrolId.data"
    }

    // ─────────────────────────────────────────────────────────────
    // Module
    // ─────────────────────────────────────────────────────────────
    const val TAG = "ElmeVex"
    /**
     * TAG and MODULE_NAME hold the same text; PendingEntriesStorage logs under TAG.
     */
    const val MODULE_NAME = "ElmeVex"

    // ─────────────────────────────────────────────────────────────
    // MMKV Keys
    // ─────────────────────────────────────────────────────────────
    const val NETWORK_URL_KEY = "network.url"
    const val AUTH_ACCESS_TOKEN_KEY = "auth.access_token"
    const val AUTH_REFRESH_TOKEN_KEY = "auth.refresh_token"
    const val AUTH_LAST_REFRESH_TIME_KEY = "auth.last_refresh_time"
    /**
     * Unlike the PatrolKeys builders, this key has no patrol id in it, so only one active patrol
     * id is stored at a time and writing a new one replaces the old one.
     */
    const val ACTIVE_PATROL_ID_KEY = "active_patrol_id"

    // ─────────────────────────────────────────────────────────────
    // Operation Types
    // ─────────────────────────────────────────────────────────────
    object OperationType {
        /**
         * Operation type values are lower-case snake case, while OperationStatus values are upper
         * case, so any comparison against either set must keep the exact case.
         */
        const val START_PATROL = "start_patrol"
        const val FINISH_PATROL = "finish_patrol"
        const val CHECKPOINT_SCAN = "checkpoint_scan"
        const val CHECKPOINT_VISIT = "checkpoint_visit"
        const val INCIDENT_REPORT = "incident_report"
        const val COMMENT = "comment"
        const val ALERT = "alert"
        const val CANCEL_PATROL = "cancel_patrol"
        const val ADD_COMMENT = "add_comment"
        const val ADD_ISSUE = "add_issue"
        const val ADD_SENSOR = "add_sensor"
        const val ADD_WORK = "add_work"
    }

    // ─────────────────────────────────────────────────────────────
    // Operation Status
    // ─────────────────────────────────────────────────────────────
    object OperationStatus {
        const val PENDING = "PENDING"
        const val SYNCING = "SYNCING"
        const val SYNCED = "SYNCED"
        const val FAILED = "FAILED"
        const val PERMANENT = "PERMANENT"
        const val CANCELLED = "CANCELLED"
    }

    // ─────────────────────────────────────────────────────────────
    // Priority
    // ─────────────────────────────────────────────────────────────
    object Priority {
        /**
         * HIGH holds the smallest number and LOW the largest, so an ascending sort on these values
         * puts HIGH first.
         */
        const val HIGH = 1
        const val NORMAL = 2
        const val LOW = 3

        /**
         * Matching happens after lowercasing, so "High" or "HIGH" gives 1 and "low" gives 3. Every
         * other text, including an unknown word such as "urgent", falls back to NORMAL (2) instead
         * of failing.
         */
        fun fromString(priority: String): Int = when (priority.lowercase()) {
            "high" -> HIGH
            "low" -> LOW
            else -> NORMAL
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Retry Configuration
    // ─────────────────────────────────────────────────────────────
    object Retry {
        /**
         * The retry count and how the base delay grows are applied where the values are read.
         */
        const val MAX_RETRIES = 3
        const val BASE_DELAY_MS = 1000L
    }

    // Network-only error patterns (for retry/backoff decisions).
    fun isNetworkError(error: String): Boolean = listOf(
        "Unable to resolve host", "No address associated with hostname",
        "Network is unreachable", "Connection refused", "Connection reset",
        "Connection timed out", "timeout", "ETIMEDOUT", "ECONNREFUSED",
        "ENETUNREACH", "UnknownHostException", "SocketTimeoutException",
        "ConnectException", "NoRouteToHostException",
        "SSLHandshakeException", "SSLException",
        "Failed to connect",
        "Превышен лимит времени", "лимит времени на запрос"
    ).any { error.contains(it, ignoreCase = true) }

    // Permanent errors — retrying will not help
    fun isPermanentError(error: String): Boolean = listOf(
        "400", "404", "422", "not found", "Not Found",
        "validation", "Validation", "invalid", "Invalid",
        "bad request", "Bad Request", "Unprocessable"
    ).any { error.contains(it, ignoreCase = true) }

    // ─────────────────────────────────────────────────────────────
    // Event Names
    // ─────────────────────────────────────────────────────────────
    object Events {
        const val SYNC_START = "onSyncStart"
        const val SYNC_COMPLETE = "onSyncComplete"
        const val SYNC_ERROR = "onSyncError"
        const val OPERATION_QUEUED = "onOperationQueued"
        const val OPERATION_SYNCED = "onOperationSynced"
        const val OPERATION_FAILED = "onOperationFailed"
        const val QUEUE_CHANGED = "onQueueChanged"
        const val CONNECTIVITY_CHANGE = "onConnectivityChange"
        const val ALERT_SENT = "onAlertSent"
        const val ALERT_FAILED = "onAlertFailed"
        const val SESSION_EXPIRED = "onSessionExpired"
        const val SHAKE_DETECTED = "onShakeDetected"
        const val ALERT_COUNTDOWN_STARTED = "onAlertCountdownStarted"
        const val ALERT_COUNTDOWN_CANCELLED = "onAlertCountdownCancelled"
        const val MEDIA_QUEUE_CHANGED = "onMediaQueueChanged"
        const val PATROL_DATA_CHANGED = "onPatrolDataChanged"
        const val VISITS_CHANGED = "onVisitsChanged"
        const val PENDING_ENTRIES_CHANGED = "onPendingEntriesChanged"
        const val PENDING_SENSORS_CHANGED = "onPendingSensorsChanged"
    }

    // ─────────────────────────────────────────────────────────────
    // Timeouts
    // Background vs Foreground timeouts
    // ─────────────────────────────────────────────────────────────
    object Timeouts {
        // Foreground (interactive) timeouts
        const val FOREGROUND_CONNECT_MS = 30000L
        const val FOREGROUND_WRITE_MS = 30000L
        const val FOREGROUND_READ_MS = 30000L

        // Background (sync/replay) timeouts — shorter
        const val BACKGROUND_CONNECT_MS = 10000L
        /**
         * The background budgets are shorter than the foreground ones: write and read get 15 s,
         * half of the 30 s foreground value, and connect gets 10 s, a third of it.
         */
        const val BACKGROUND_WRITE_MS = 15000L
        const val BACKGROUND_READ_MS = 15000L

        // Sync lock timeout
        const val SYNC_LOCK_TIMEOUT_MS = 60000L

        // Token refresh dedup window
        const val REFRESH_DEDUP_WINDOW_MS = 5000L
    }

    // ─────────────────────────────────────────────────────────────
    // WorkManager
    // ─────────────────────────────────────────────────────────────
    object WorkManager {
        const val WORK_NAME = "patrol_background_sync"
        const val SYNC_INTERVAL_MINUTES = 15L
    }

    // ─────────────────────────────────────────────────────────────
    // Server Time Sync
    // ─────────────────────────────────────────────────────────────
    const val HEADER_SERVER_TIME = "x-server-time"
    /**
     * TimeUtils.nowMs reads this key with decodeDouble and truncates the value to whole
     * milliseconds, so the offset must be stored as a double. A missing key counts as an offset of
     * 0.
     */
    const val SERVER_TIME_OFFSET_KEY = "server_time_offset"

    // ─────────────────────────────────────────────────────────────
    // MMKV Keys for Background Sync
    // ─────────────────────────────────────────────────────────────
    const val BACKGROUND_SYNC_ENABLED_KEY = "background_sync_enabled"
    /**
     * These background sync keys carry no patrol id, so each holds one value shared across all
     * patrols.
     */
    const val LAST_BACKGROUND_SYNC_KEY = "last_background_sync"
    const val SYNC_LOCK_TIMESTAMP_KEY = "sync_lock_timestamp"
    const val QUEUE_KEY = "sync_queue"

    // ─────────────────────────────────────────────────────────────
    // GPS Tracking
    // ─────────────────────────────────────────────────────────────
    object Gps {
        const val DESIRED_ACCURACY_METERS = 100f
        const val UPDATE_INTERVAL_MS = 5000L
        const val FASTEST_UPDATE_INTERVAL_MS = 2000L
        const val MIN_DISTANCE_METERS = 10f
        const val EVENT_THROTTLE_MS = 1000L
        const val SYNC_TIMEOUT_MS = 30000L
        const val BUFFER_SIZE = 50
        /**
         * MAX_BUFFER_SIZE is ten times BUFFER_SIZE (500 against 50).
         */
        const val MAX_BUFFER_SIZE = 500
        const val MAX_POINT_AGE_MS = 30000L
    }

    // GPS MMKV key helpers.
    // Buffer/sequence keys are patrol-scoped; TRACKING_PATROL_ID is a plain global key.
    object GpsKeys {
        /**
         * Gives the same key as PatrolKeys.gpsBuffer, so GPS points stored through either helper
         * land in one entry.
         */
        fun buffer(patrolId: String) = "patrol.$patrolId.gpsBuffer"
        fun sequence(patrolId: String) = "patrol.$patrolId.gpsSequence"
        const val TRACKING_PATROL_ID = "gps_tracking_patrol_id"
    }

    // GPS service notification
    object GpsService {
        const val CHANNEL_ID = "gps_tracking_channel"
        const val NOTIFICATION_ID = 1001
        const val NOTIFICATION_TITLE = "Патруль активен"
        const val NOTIFICATION_TEXT = "GPS трекинг маршрута..."
        const val ACTION_START = "com.elmevex.gps.START"
        const val ACTION_STOP = "com.elmevex.gps.STOP"
        const val EXTRA_PATROL_ID = "patrol_id"
    }

    // GPS event names for JS events
    object GpsEvents {
        const val TRACKING_STARTED = "onGpsTrackingStarted"
        const val TRACKING_STOPPED = "onGpsTrackingStopped"
        const val POINT = "onGpsPoint"
        const val BATCH_SYNCED = "onGpsBatchSynced"
        const val TRACKING_ERROR = "onGpsTrackingError"
    }

    // ─────────────────────────────────────────────────────────────
    // Shake Detection
    // ─────────────────────────────────────────────────────────────
    object Shake {
        // 3 peaks (onset→release transitions) required to trigger alert.
        // One "shake" = onset (≥24.5) + release (<14.7). 3 shakes = 3 pairs.
        const val REQUIRED_PEAKS = 3           // 3 shake-pairs
        // Shake window
        const val WINDOW_MS = 1500L            // 1.5s
        // Minimum interval between consecutive peaks
        const val PEAK_MIN_INTERVAL_MS = 200L  // 200ms
        // Maximum interval between consecutive peaks
        const val PEAK_MAX_INTERVAL_MS = 700L  // 700ms
        // Gravity filter coefficient
        const val GRAVITY_FILTER_ALPHA = 0.9f
        // Shake onset threshold — 2.5×g filtered.
        const val PEAK_THRESHOLD_MS2 = 24.5f    // 2.5×g filtered
        // Release threshold — 1.5×g filtered. Must drop below to count next shake.
        const val RELEASE_THRESHOLD_MS2 = 14.7f  // 1.5×g filtered
        // SensorManager sampling period: 10ms = 100Hz
        const val SAMPLING_PERIOD_US = 10_000
    }

    // ─────────────────────────────────────────────────────────────
    // Vandalism Detection
    // ─────────────────────────────────────────────────────────────
    object Vandalism {
        // Impact: > 60 m/s² (≈6g)
        const val IMPACT_THRESHOLD_MS2 = 60f
        // Free fall: |accel| < 4.5 m/s² sustained for 150–600ms
        const val FREE_FALL_THRESHOLD_MS2 = 4.5f      // |accel| < 4.5 m/s² (0.46g)
        const val FREE_FALL_MIN_DURATION_MS = 150L
        const val FREE_FALL_MAX_DURATION_MS = 600L
        // After impact, device must be still (net accel < 2.0 m/s² ≈ 0.2g) within 2s
        const val REST_NET_THRESHOLD_MS2 = 2.0f
        const val REST_MIN_DURATION_MS = 500L         // rest lasting 500ms
        const val REST_CONFIRM_TIMEOUT_MS = 2000L     // must appear within 2s after impact
        // Correlation window: 500ms
        const val IMPACT_WINDOW_MS = 500L
        // 30s cooldown
        const val COOLDOWN_MS = 30_000L
        // SensorManager sampling period: 10ms = 100Hz
        const val SAMPLING_PERIOD_US = 10_000
    }

    // ─────────────────────────────────────────────────────────────
    // Media Limits
    // ─────────────────────────────────────────────────────────────
    object MediaLimits {
        const val MAX_FILES_PER_CHECKPOINT = 10
        const val MAX_PHOTO_WIDTH = 4000     // px
        const val MAX_PHOTO_HEIGHT = 3000    // px
        /**
         * The 20L makes the whole product a Long, equal to 20,971,520 bytes.
         */
        const val MAX_PHOTO_SIZE_BYTES = 20L * 1024 * 1024  // 20MB
        const val MAX_VIDEO_DURATION_SECONDS = 300           // 5 minutes
        const val MAX_VIDEO_WIDTH = 1920     // px (HD 1080p)
        const val MAX_VIDEO_HEIGHT = 1080    // px
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes, five times the photo cap.
         */
        const val MAX_VIDEO_SIZE_BYTES = 100L * 1024 * 1024  // 100MB

        /**
         * The type is lowercased first, so "Photo" and "IMAGE" both give the 20 MB photo cap and
         * "VIDEO" gives the 100 MB cap. Any other type, for example "audio", also gets the 20 MB
         * photo cap instead of an error.
         */
        fun getMaxSizeForType(type: String): Long = when (type.lowercase()) {
            "image", "photo" -> MAX_PHOTO_SIZE_BYTES
            "video" -> MAX_VIDEO_SIZE_BYTES
            else -> MAX_PHOTO_SIZE_BYTES
        }
    }
}
