package com.elmevex

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.elmevex.di.ServiceLocator
import com.elmevex.domain.entity.SyncResult
import com.elmevex.shared.HttpClientConfig
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TokenManager
import com.elmevex.sync.MediaUploadManager
import com.elmevex.sync.SyncEngine
import com.elmevex.sync.SyncEventListener
import java.util.concurrent.TimeUnit

/**
 * WorkManager worker for background sync when the app is not in the foreground.
 *
 * Features:
 * - Uses local queue storage for direct access to sync operations
 * - MMKV storage access for credentials and state
 * - Respects foreground sync priority (checks MMKV lock before syncing)
 * - Auto-retry with exponential backoff on failure
 * - Processes both queue operations and media uploads
 * - Can be scheduled and cancelled independently
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params), SyncEventListener {

    companion object {
        private const val TAG = "ElmeVex"

        /**
         * Schedules background sync at regular intervals.
         *
         * @param context Application context
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is the smallest interval WorkManager allows for periodic work. Retries
            // back off exponentially, starting from 10 s.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(
                PatrolSyncConstants.WorkManager.SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000L,
                    TimeUnit.MILLISECONDS
                )
                .build()

            // With REPLACE, each call to schedule cancels any existing work under this name and
            // enqueues the new request. cancel() uses the same name.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "patrol_background_sync",
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            )

            Log.d(TAG, "Background sync scheduled")
        }

        /**
         * Schedules a one-time immediate sync.
         *
         * @param context Application context
         */
        fun scheduleOneTime(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .build()

            // This enqueue is not unique, so each call adds a separate run alongside the periodic
            // work.
            WorkManager.getInstance(context).enqueue(request)

            Log.d(TAG, "One-time sync scheduled")
        }

        /**
         * Cancels the periodic background sync.
         *
         * @param context Application context
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("patrol_background_sync")
            Log.d(TAG, "Background sync cancelled")
        }
    }

    // MMKV storage for patrol state and credentials
    private lateinit var mmkv: MMKV
    // Default MMKV instance for foreground lock (cross-process)
    private lateinit var defaultMmkv: MMKV

    // Local storage (initialized in doWork)
    private lateinit var queueStorage: QueueStorage

    // Sync engines (initialized in doWork)
    private lateinit var syncEngine: SyncEngine
    private lateinit var mediaUploadManager: MediaUploadManager

    override suspend fun doWork(): Result {
        Log.d(TAG, "Background sync worker started")

        return try {
            // Initialize MMKV instances
            MMKV.initialize(applicationContext)
            // Patrol-specific instance for patrol state
            mmkv = MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE)
                ?: run {
                Log.e(TAG, "Failed to initialize patrol-sync MMKV instance")
                // failure() is not retried, unlike the retry() returned for exceptions below.
                return Result.failure()
            }
            // Default MMKV for foreground lock (cross-process communication)
            defaultMmkv = MMKV.defaultMMKV()
                ?: run {
                Log.e(TAG, "Failed to initialize default MMKV instance")
                return Result.failure()
            }

            // Check if background sync is enabled
            if (!mmkv.decodeBool("background_sync_enabled", false)) {
                Log.d(TAG, "Background sync disabled, skipping")
                return Result.success()
            }

            // Check if foreground sync is running (lock is held)
            if (!canAcquireSyncLock()) {
                Log.d(TAG, "Foreground sync is running, rescheduling background sync")
                // retry() reschedules using the exponential backoff criteria set in schedule().
                return Result.retry()
            }

            // Initialize sync components
            initComponents()

            // Perform sync with lock checks
            val result = performSyncWithLockChecks()

            // Process media upload queue if lock allows
            if (canAcquireSyncLock()) {
                Log.d(TAG, "Processing media upload queue")
                val patrolId = mmkv.decodeString("active_patrol_id")
                mediaUploadManager.processQueue(patrolId)
            }

            // Record last sync time
            mmkv.encode("last_background_sync", System.currentTimeMillis())

            Log.d(TAG, "Background sync completed: synced=${result.synced}, failed=${result.failed}")
            // A retry is requested only when every attempted operation failed. A partial success,
            // or an empty queue (0 synced, 0 failed), returns success, so the run is not repeated.
            if (result.failed > 0 && result.synced == 0) Result.retry() else Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Background sync failed", e)
            // Any exception from initialisation or syncing leads to a retry with backoff.
            Result.retry()
        }
    }

    /**
     * Checks if the foreground sync lock is available.
     */
    private fun canAcquireSyncLock(): Boolean {
        val lockTimestamp = defaultMmkv.decodeLong("sync_lock_timestamp", 0L)
        val now = System.currentTimeMillis()

        // Lock expires after 60 seconds
        if (lockTimestamp > 0 && (now - lockTimestamp) < PatrolSyncConstants.Timeouts.SYNC_LOCK_TIMEOUT_MS) {
            Log.d(TAG, "Sync lock held by foreground (age: ${now - lockTimestamp}ms)")
            return false
        }

        // A stale lock is treated as released
        if (lockTimestamp > 0) {
            Log.d(TAG, "Sync lock is stale (age: ${now - lockTimestamp}ms), treating as released")
            // The stale lock is not deleted here.
        }

        return true
    }

    /**
     * Initializes sync components using local storage and sync engines.
     */
    private fun initComponents() {
        // Use ServiceLocator services if it is initialized;
        // otherwise create local instances
        if (ServiceLocator.isInitialized) {
            val locator = ServiceLocator.getInstance()
            queueStorage = locator.queueStorage

            // Use background HTTP client from ServiceLocator
            syncEngine = SyncEngine(
                locator.backgroundHttpClient,
                queueStorage,
                locator.gson,
                this
            )

            // Use token manager from locator
            mediaUploadManager = MediaUploadManager(
                context = applicationContext,
                mmkv = mmkv,
                tokenManager = locator.tokenManager,
                contentResolver = applicationContext.contentResolver,
                gson = locator.gson,
                eventEmitter = { _, _ -> },
                isOnlineCheck = { true }
            )
            Log.d(TAG, "Using ServiceLocator services for background sync")
        } else {
            // Fallback: Create local instances (for cold start without UI)
            val gson = Gson()

            // Create token manager for media uploads
            val tokenManager = TokenManager(defaultMmkv, PatrolHttpClient.sharedClient, gson)
            val client = PatrolHttpClient(tokenManager, gson, HttpClientConfig.BACKGROUND)

            queueStorage = QueueStorage(mmkv, gson)

            // Create sync engines
            syncEngine = SyncEngine(client, queueStorage, gson, this)
            mediaUploadManager = MediaUploadManager(
                context = applicationContext,
                mmkv = mmkv,
                tokenManager = tokenManager,
                contentResolver = applicationContext.contentResolver,
                gson = gson,
                eventEmitter = { _, _ -> },  // no-op notifier in background
                isOnlineCheck = { true }
            )
            Log.d(TAG, "Created own instances for background sync (cold start)")
        }
    }

    /**
     * Performs sync with lock checks between operations.
     * Stops if foreground lock is acquired.
     */
    private suspend fun performSyncWithLockChecks(): SyncResult {
        val pendingOps = queueStorage.getPendingOperations()

        if (pendingOps.isEmpty()) {
            Log.d(TAG, "No pending operations")
            return SyncResult(true, 0, 0)
        }

        Log.d(TAG, "Processing ${pendingOps.size} pending operations")

        var synced = 0
        var failed = 0

        for (op in pendingOps) {
            // Check lock before each operation
            if (!canAcquireSyncLock()) {
                Log.d(TAG, "Foreground sync started, aborting background sync")
                break
            }

            // An entry without a string "id" cannot be marked, so it is skipped and counted
            // neither as synced nor as failed. A missing type or patrolId becomes "".
            val opId = op["id"] as? String ?: continue
            val opType = op["type"] as? String ?: ""
            val patrolId = op["patrolId"] as? String ?: ""

            // Mark as syncing
            queueStorage.markStatus(opId, "SYNCING")

            // Attempt sync
            val result = syncEngine.syncOperation(op)

            if (result.isSuccess) {
                queueStorage.markStatus(opId, "SYNCED")
                onOperationSynced(opId, opType, patrolId)
                synced++
            } else {
                val error = result.exceptionOrNull()?.message ?: "Unknown error"
                queueStorage.markFailed(opId, error)
                // Passing false for dropped makes the listener log the failure as "will retry".
                onOperationFailed(opId, opType, patrolId, error, false)
                failed++
            }
        }

        return SyncResult(true, synced, failed)
    }

    // SyncEventListener implementation - logs events for debugging

    override fun onSyncStart(patrolId: String?) {
        Log.d(TAG, "Background sync started for patrol: ${patrolId ?: "all"}")
    }

    override fun onOperationSynced(operationId: String, type: String, patrolId: String) {
        Log.d(TAG, "Operation $operationId synced successfully")
    }

    override fun onOperationFailed(
        operationId: String,
        type: String,
        patrolId: String,
        error: String,
        dropped: Boolean
    ) {
        Log.w(TAG, "Operation $operationId failed (${if (dropped) "dropped" else "will retry"}): $error")
    }

    override fun onSyncComplete(patrolId: String?, synced: Int, failed: Int) {
        Log.d(TAG, "Background sync completed: synced=$synced, failed=$failed")
    }
}
