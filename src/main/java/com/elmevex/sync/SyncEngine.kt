/*
 * Uploads queued patrol operations to the server and handles what happens when one fails.
 * `syncAll` and `syncPatrol` take a mutex, load pending operations from `QueueStorage`, mark each
 * one SYNCING, and pass it to `syncOperation`. `syncOperation` parses the payload with Gson and
 * sends it by type to a handler that calls `PatrolHttpClient`. A success marks the operation
 * SYNCED. A failure goes to `handleOperationFailure`, which uses `SyncError` to either keep the
 * operation for retry or drop it. For issue, sensor and work operations, the matching local
 * pending record is also updated to synced, failed or removed.
 */
package com.elmevex.sync

import android.util.Log
import com.google.gson.Gson
import com.elmevex.domain.entity.SyncError
import com.elmevex.domain.entity.SyncResult
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.QueueStorage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Sync engine that handles retry logic and error classification for failed operations.
 *
 * Key features:
 * - Permanent error detection (no retry for permanent errors)
 * - Max 3 retries before marking as permanently failed
 * - Pending data local status update
 * - Event callbacks for failures, success, and permanent failures
 */
class SyncEngine(
    private val httpClient: PatrolHttpClient,
    private val queueStorage: QueueStorage,
    private val gson: Gson,
    private val eventListener: SyncEventListener? = null
) {
    /**
     * Serializes `syncAll` and `syncPatrol` so that two passes never process the same queue at
     * once. The kotlinx `Mutex` is not reentrant, so calling one of them from inside the other
     * while the lock is held would suspend forever.
     */
    private val syncMutex = Mutex()

    companion object {
        private const val TAG = "ElmeVex"
    }

    /**
     * Extracts the tempId from the operation's JSON payload, falling back to its nested data object.
     */
    private fun extractTempId(operation: Map<String, Any?>): String? {
        // A missing or non-string payload yields null, and callers then leave the pending record
        // untouched.
        val payload = operation["payload"] as? String ?: return null

        // Malformed JSON returns null instead of throwing, so failure handling carries on without
        // a pending update.
        val payloadMap: Map<String, Any?> = try {
            val obj = JSONObject(payload)
            obj.keys().asSequence()
                .associateWith { key -> obj.opt(key) }
        } catch (e: Exception) {
            return null
        }

        // org.json represents nested objects as `JSONObject`, not as a Map, so it is converted
        // separately here.
        val payloadData = payloadMap["data"] as? JSONObject
        val payloadDataMap = payloadData?.let { obj ->
            obj.keys().asSequence()
                .associateWith { key -> obj.opt(key) }
        }

        // A top-level tempId wins over the nested one. For example,
        // {"tempId":"t1","data":{"tempId":"t2"}} gives "t1", and {"data":{"tempId":"t2"}} gives
        // "t2".
        return (payloadMap["tempId"] ?: payloadDataMap?.get("tempId"))?.toString()
    }

    /**
     * Alert operation.
     */
    private suspend fun syncAlert(
        patrolId: String,
        data: Map<String, Any?>
    ): Result<Any> {
        // Falls back to "ALARM" when neither `alertType` nor `type` is a string.
        val alertType = (data["alertType"] ?: data["type"]) as? String ?: "ALARM"
        // Gson decodes JSON numbers in an untyped map as Double, so numeric coordinates pass this
        // cast. A coordinate sent as a string becomes null.
        val longitude = (data["longitude"] ?: data["lon"]) as? Double
        val latitude = (data["latitude"] ?: data["lat"]) as? Double
        return httpClient.createAlert(alertType, longitude, latitude, patrolId)
    }

    /**
     * Checkpoint scan operation.
     */
    private suspend fun syncCheckpointScan(
        patrolId: String,
        data: Map<String, Any?>
    ): Result<Any> {
        // Gson turns nested JSON objects into maps, so fields can be read either at the top level
        // or under "data", with the top level taken first.
        val payloadData = data["data"] as? Map<String, Any?>
        // A missing visit id fails before any request is made, and the message is then classified
        // in `handleOperationFailure`.
        val checkpointVisitId = (data["checkpointVisitId"] ?: payloadData?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))
        // Lookup order is top-level startedAt, top-level visitedAt, nested startedAt, then nested
        // visitedAt. A value that is not a string is sent as null.
        val startedAt = (data["startedAt"] ?: data["visitedAt"])
            ?: payloadData?.get("startedAt")
            ?: payloadData?.get("visitedAt")
        val endedAt = (data["endedAt"] ?: payloadData?.get("endedAt"))

        return httpClient.visitCheckpoint(
            patrolId,
            checkpointVisitId,
            startedAt = startedAt as? String,
            endedAt = endedAt as? String
        )
    }

    /**
     * Comment operation (also used for incident reports).
     */
    private suspend fun syncComment(
        patrolId: String,
        data: Map<String, Any?>
    ): Result<Any> {
        // Handle both direct data format and nested data format
        val payloadData = data["data"] as? Map<String, Any?>
        // Text is required. It is checked at the top level first, then under "data".
        val text = (data["text"] ?: payloadData?.get("text")) as? String
            ?: return Result.failure(Exception("Missing comment text"))

        // actionAt is optional, and a non-string value becomes null.
        val actionAt = (data["actionAt"] ?: payloadData?.get("actionAt")) as? String

        return httpClient.addComment(patrolId, text, actionAt)
    }

    /**
     * Issue operation.
     */
    private suspend fun syncIssue(
        patrolId: String,
        data: Map<String, Any?>,
        operation: Map<String, Any?>
    ): Result<Any> {
        val payloadData = data["data"] as? Map<String, Any?>
        val checkpointVisitId = (data["checkpointVisitId"] ?: payloadData?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))

        // `toString` accepts values that are not strings, and an absent description or note is
        // sent as an empty string.
        val description = (data["description"] ?: payloadData?.get("description"))?.toString() ?: ""
        val note = (data["note"] ?: payloadData?.get("note"))?.toString() ?: ""
        val tempId = (data["tempId"] ?: payloadData?.get("tempId"))?.toString()

        val actionAt = (data["actionAt"] ?: payloadData?.get("actionAt")) as? String

        val result = httpClient.addIssue(patrolId, checkpointVisitId, description, note, actionAt)

        // The local pending entry is only touched after the server accepts the issue and a tempId
        // was found.
        if (result.isSuccess && tempId != null) {
            // When the patrol is no longer active the entry is deleted outright. Otherwise it
            // stays in place and is flagged as synced.
            if (!queueStorage.isActivePatrol(patrolId)) {
                queueStorage.removePendingEntry(patrolId, tempId)
                Log.d(TAG, "add_issue: Removed pending entry $tempId (report mode)")
            } else {
                queueStorage.updatePendingEntryStatus(patrolId, tempId, "synced", null)
                Log.d(TAG, "add_issue: Updated pending entry $tempId to synced")
            }
        }

        return result
    }

    /**
     * Sensor reading operation.
     */
    private suspend fun syncSensor(
        patrolId: String,
        data: Map<String, Any?>,
        operation: Map<String, Any?>
    ): Result<Any> {
        val payloadData = data["data"] as? Map<String, Any?>
        val checkpointVisitId = (data["checkpointVisitId"] ?: payloadData?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))

        val sensorId = (data["sensorId"] ?: payloadData?.get("sensorId")) as? String
            ?: return Result.failure(Exception("Missing sensorId"))

        // Any JSON number is accepted and widened to Double. A value sent as a string fails with
        // "Missing sensor value".
        val value = ((data["value"] ?: payloadData?.get("value")) as? Number)?.toDouble()
            ?: return Result.failure(Exception("Missing sensor value"))

        val tempId = (data["tempId"] ?: payloadData?.get("tempId"))?.toString()
        // Unlike the issue and work handlers, the note stays null when it is absent or not a
        // string.
        val note = (data["note"] ?: payloadData?.get("note")) as? String

        val actionAt = (data["actionAt"] ?: payloadData?.get("actionAt")) as? String

        val result = httpClient.addSensor(patrolId, checkpointVisitId, sensorId, value, note, actionAt)

        if (result.isSuccess && tempId != null) {
            if (!queueStorage.isActivePatrol(patrolId)) {
                queueStorage.removePendingSensor(patrolId, tempId)
                Log.d(TAG, "add_sensor: Removed pending sensor $tempId (report mode)")
            } else {
                queueStorage.updatePendingSensorStatus(patrolId, tempId, "synced", null)
                Log.d(TAG, "add_sensor: Updated pending sensor $tempId to synced")
            }
        }

        return result
    }

    /**
     * Work operation.
     */
    private suspend fun syncWork(
        patrolId: String,
        data: Map<String, Any?>,
        operation: Map<String, Any?>
    ): Result<Any> {
        val payloadData = data["data"] as? Map<String, Any?>
        val checkpointVisitId = (data["checkpointVisitId"] ?: payloadData?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))

        val description = (data["description"] ?: payloadData?.get("description"))?.toString() ?: ""
        val note = (data["note"] ?: payloadData?.get("note"))?.toString() ?: ""
        val tempId = (data["tempId"] ?: payloadData?.get("tempId"))?.toString()

        val actionAt = (data["actionAt"] ?: payloadData?.get("actionAt")) as? String

        val result = httpClient.addWork(patrolId, checkpointVisitId, description, note, actionAt)

        // Same bookkeeping as for issues: the pending entry is removed for an inactive patrol and
        // marked synced for an active one.
        if (result.isSuccess && tempId != null) {
            if (!queueStorage.isActivePatrol(patrolId)) {
                queueStorage.removePendingEntry(patrolId, tempId)
                Log.d(TAG, "add_work: Removed pending entry $tempId (report mode)")
            } else {
                queueStorage.updatePendingEntryStatus(patrolId, tempId, "synced", null)
                Log.d(TAG, "add_work: Updated pending entry $tempId to synced")
            }
        }

        return result
    }

    /**
     * Updates the local status of the pending entry or sensor belonging to an operation.
     */
    private fun updatePendingData(operation: Map<String, Any?>, status: String) {
        // Returns silently if patrolId, type or tempId is missing. Only add_sensor, add_issue and
        // add_work have pending records, and other types fall through the `when` with no effect.
        val patrolId = operation["patrolId"] as? String ?: return
        val type = operation["type"] as? String ?: return
        // The tempId comes from org.json parsing of the raw payload, independently of the Gson map
        // used by the handlers.
        val tempId = extractTempId(operation) ?: return

        when (type) {
            "add_sensor" -> {
                queueStorage.updatePendingSensorStatus(patrolId, tempId, status, null)
                Log.d(TAG, "Updated pending sensor $tempId to $status for op ${operation["id"]}")
            }
            "add_issue", "add_work" -> {
                queueStorage.updatePendingEntryStatus(patrolId, tempId, status, null)
                Log.d(TAG, "Updated pending entry $tempId to $status for op ${operation["id"]}")
            }
        }
    }

    /**
     * Removes the pending entry or sensor belonging to a permanently failed operation.
     */
    private fun removePendingData(operation: Map<String, Any?>) {
        // Uses the same lookup as `updatePendingData`, but deletes the local record so that a
        // dropped operation leaves no pending item behind.
        val patrolId = operation["patrolId"] as? String ?: return
        val type = operation["type"] as? String ?: return
        val tempId = extractTempId(operation) ?: return

        when (type) {
            "add_sensor" -> {
                queueStorage.removePendingSensor(patrolId, tempId)
                Log.d(TAG, "Removed pending sensor $tempId for permanent op ${operation["id"]}")
            }
            "add_issue", "add_work" -> {
                queueStorage.removePendingEntry(patrolId, tempId)
                Log.d(TAG, "Removed pending entry $tempId for permanent op ${operation["id"]}")
            }
        }
    }

    /**
     * Handles a failed sync operation by classifying the error and deciding whether to retry.
     */
    private suspend fun handleOperationFailure(
        operation: Map<String, Any?>,
        error: String,
        patrolId: String
    ) {
        // Without an id, nothing is marked and no event is sent.
        val id = operation["id"] as? String ?: return
        // The retry count is read from the operation as it was loaded. A missing or non-numeric
        // value counts as 0.
        val currentRetryCount = (operation["retryCount"] as? Number)?.toInt() ?: 0
        // The error message text alone decides whether the failure is permanent, a network error,
        // or another transient error.
        val syncError = SyncError.fromString(error)

        Log.d(TAG, "handleOperationFailure: opId=$id, error=$error, type=${syncError::class.simpleName}, isPermanent=${syncError.isPermanent}, isNetwork=${syncError.isNetworkError}")

        // Check if this is a permanent error - remove immediately without retry
        if (syncError.isPermanent) {
            Log.d(TAG, "Permanent error detected, removing from queue: $id - $error")
            // The operation is marked permanent with its reason first, then removed from the
            // queue.
            queueStorage.markPermanent(id, error)
            queueStorage.removePermanent(id)
            removePendingData(operation)
            eventListener?.onOperationFailed(
                operationId = id,
                type = operation["type"] as? String ?: "",
                patrolId = patrolId,
                error = "Permanent failure: $error",
                dropped = true
            )
            return
        }

        // Network errors don't count toward the retry limit
        if (syncError.isNetworkError) {
            Log.d(TAG, "Network error for $id, will retry when online (no retry increment)")
            // This path returns before the retry-limit check, so network failures are never
            // dropped, however many times they occur.
            queueStorage.markFailed(id, error)
            updatePendingData(operation, "failed")
            eventListener?.onOperationFailed(
                operationId = id,
                type = operation["type"] as? String ?: "",
                patrolId = patrolId,
                error = error,
                dropped = false
            )
            return
        }

        // Other transient errors count toward the retry limit
        queueStorage.markFailed(id, error)

        // Alert operations have no retry limit
        val opType = operation["type"] as? String

        // Alerts skip the retry-limit check. They stay queued until they succeed or hit a
        // permanent error.
        if (opType == "alert") {
            // Alerts retry forever (until permanent error or success)
            updatePendingData(operation, "failed")
            eventListener?.onOperationFailed(
                operationId = id,
                type = opType,
                patrolId = patrolId,
                error = error,
                dropped = false
            )
            return
        }

        // With a limit of 3, a retryCount of 0 gives 1 < 3, so the operation is kept for retry. A
        // retryCount of 2 gives 3 < 3, which is false, so it is dropped.
        val shouldRetry = currentRetryCount + 1 < PatrolSyncConstants.Retry.MAX_RETRIES

        if (shouldRetry) {
            updatePendingData(operation, "failed")
        } else {
            Log.d(TAG, "Max retries exceeded (${currentRetryCount + 1}/3), removing from queue: $id")
            queueStorage.markPermanent(id, "Max retries exceeded: $error")
            queueStorage.removePermanent(id)
            removePendingData(operation)
        }

        // Listeners learn whether the operation is still queued through `dropped`.
        eventListener?.onOperationFailed(
            operationId = id,
            type = opType ?: "",
            patrolId = patrolId,
            error = error,
            dropped = !shouldRetry
        )
    }

    /**
     * Syncs all pending operations across all patrols.
     */
    suspend fun syncAll(): SyncResult = syncMutex.withLock {
        // A null patrol id tells listeners that this pass covers all patrols.
        eventListener?.onSyncStart(null)

        val pendingOps = queueStorage.getPendingOperations()
        var succeeded = 0
        var failed = 0

        for (operation in pendingOps) {
            // Operations without an id or patrolId are skipped. They are not counted and their
            // status is not changed.
            val id = operation["id"] as? String ?: continue
            val patrolId = operation["patrolId"] as? String ?: continue

            // Mark as syncing
            queueStorage.markStatus(id, "SYNCING")

            // `syncOperation` returns failures as a `Result` instead of throwing, so one bad
            // operation does not stop the loop.
            val result = syncOperation(operation)

            if (result.isSuccess) {
                queueStorage.markStatus(id, "SYNCED")
                val type = operation["type"] as? String ?: ""
                eventListener?.onOperationSynced(id, type, patrolId)
                succeeded++
            } else {
                // The exception message is what `SyncError.fromString` classifies, so handler
                // failure messages affect retry behaviour.
                val error = result.exceptionOrNull()?.message ?: "Unknown error"
                handleOperationFailure(operation, error, patrolId)
                failed++
            }
        }

        eventListener?.onSyncComplete(null, succeeded, failed)
        // success is always true once the loop finishes. The outcome of each operation is
        // reflected only in the synced and failed counts.
        SyncResult(success = true, synced = succeeded, failed = failed)
    }

    /**
     * Syncs a single operation.
     */
    suspend fun syncOperation(operation: Map<String, Any?>): Result<Any> {
        // Missing type or patrolId fails at once, before any parsing.
        val type = operation["type"] as? String
            ?: return Result.failure(Exception("Missing type"))
        val patrolId = operation["patrolId"] as? String
            ?: return Result.failure(Exception("Missing patrolId"))
        // An absent payload is treated as an empty object. Handlers then fail on their required
        // fields, except the alert handler, which has defaults for every field.
        val payload = operation["payload"] as? String ?: "{}"

        // Gson parses into an untyped map, so numbers arrive as Double and nested objects as maps.
        // A payload that parses to something other than an object becomes an empty map.
        val data: Map<String, Any?> = try {
            @Suppress("UNCHECKED_CAST")
            gson.fromJson(payload, Map::class.java) as? Map<String, Any?> ?: mapOf()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse payload JSON: $payload", e)
            return Result.failure(Exception("Invalid payload JSON: ${e.message}"))
        }

        // Several type spellings lead to the same handler, for example "comment",
        // "incident_report", "ADD_COMMENT" and "add_comment" all sync as comments.
        return when (type) {
            "checkpoint_scan", "CHECKPOINT_VISIT" -> syncCheckpointScan(patrolId, data)
            "comment", "incident_report", "ADD_COMMENT", "add_comment" -> syncComment(patrolId, data)
            "alert" -> syncAlert(patrolId, data)
            "add_issue" -> syncIssue(patrolId, data, operation)
            "add_sensor" -> syncSensor(patrolId, data, operation)
            "add_work" -> syncWork(patrolId, data, operation)
            else -> {
                // An unknown type produces a failure, which then goes through normal failure
                // classification.
                Log.w(TAG, "Unknown operation type: $type")
                Result.failure(Exception("Unknown operation type: $type"))
            }
        }
    }

    /**
     * Syncs all pending operations for a specific patrol.
     */
    suspend fun syncPatrol(patrolId: String): SyncResult = syncMutex.withLock {
        // Passing the patrol id lets listeners tell this pass apart from a full `syncAll`.
        eventListener?.onSyncStart(patrolId)

        val pendingOps = queueStorage.getPendingOperations(patrolId)
        var succeeded = 0
        var failed = 0

        for (operation in pendingOps) {
            // Unlike `syncAll`, this loop does not check the operation's own patrolId. Events use
            // the argument instead, and `syncOperation` still fails an operation whose patrolId is
            // missing.
            val opId = operation["id"] as? String ?: continue

            queueStorage.markStatus(opId, "SYNCING")

            val result = syncOperation(operation)

            if (result.isSuccess) {
                queueStorage.markStatus(opId, "SYNCED")
                val type = operation["type"] as? String ?: ""
                eventListener?.onOperationSynced(opId, type, patrolId)
                succeeded++
            } else {
                val error = result.exceptionOrNull()?.message ?: "Unknown error"
                handleOperationFailure(operation, error, patrolId)
                failed++
            }
        }

        eventListener?.onSyncComplete(patrolId, succeeded, failed)
        // As with `syncAll`, success is true whenever the loop completes, and the counts report
        // the outcome.
        SyncResult(success = true, synced = succeeded, failed = failed)
    }
}
