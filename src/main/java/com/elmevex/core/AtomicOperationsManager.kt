/*
 * Records patrol actions made in the UI and queues them for background sync. Each public method
 * runs under one lock: it may first append a pending record to a per-patrol JSON array in MMKV,
 * then enqueues a JSON payload through QueueStorage, emits onOperationQueued, and calls
 * triggerSync only when isOnlineCheck reports online. Results go back to JS as a map with success
 * plus entryId, or success false plus an error message, so no exception escapes a public method.
 * The entryId is the queue operation id for comments and visits, and the generated tempId for
 * issues, works and sensors.
 */
package com.elmevex.core

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TimeUtils
import com.elmevex.shared.getJsonArray
import com.elmevex.shared.putJsonArray
import java.util.UUID

/**
 * AtomicOperationsManager — Immediate UI operations.
 * Handles: addComment, addWork, addIssue, addSensor, visitCheckpoint.
 *
 * All methods:
 *   1. Enqueue to QueueStorage (for background sync)
 *   2. Emit events
 *   3. Return shaped result for JS
 * Dictionary entries, sensors and visits are also written to MMKV immediately (for instant UI query).
 */
class AtomicOperationsManager(
    private val mmkv: MMKV,
    private val queueStorage: QueueStorage,
    private val gson: Gson,
    private val eventEmitter: (String, Map<String, Any?>) -> Unit,
    private val isOnlineCheck: () -> Boolean,
    private val triggerSync: () -> Unit
) {

    /**
     * Every public operation synchronizes on this one object, so this manager's read-modify-write
     * of whole MMKV arrays cannot interleave with another of its calls and drop an appended
     * element.
     */
    private val atomicLock = Any()

    companion object {
        private const val TAG = "ElmeVex"
    }

    // ── addComment ────────────────────────────────────────────────────────────

    fun addComment(
        patrolId: String,
        checkpointVisitId: String,
        text: String
    ): Map<String, Any?> = synchronized(atomicLock) {
        // Any exception from serialization, enqueueing or the callbacks becomes a failure map; a
        // null exception message is reported as "Unknown error".
        try {
            // Enqueue to QueueStorage (MMKV)
            val data = gson.toJson(mapOf(
                "checkpointVisitId" to checkpointVisitId,
                "text" to text
            ))
            // No MMKV pending record is kept for comments, so the queue operation id returned here
            // is the only handle JS receives.
            val operationId = queueStorage.enqueueSync(
                type = "add_comment",
                patrolId = patrolId,
                data = data,
                priority = "normal"
            )

            emitOperationQueued(operationId, "add_comment", patrolId)
            // When offline the operation simply stays queued; nothing here retries, so a later
            // sync trigger is needed to send it.
            if (isOnlineCheck()) triggerSync()

            Log.d(TAG, "addComment: success, operationId=$operationId")
            mapOf("success" to true, "entryId" to operationId)
        } catch (e: Exception) {
            Log.e(TAG, "addComment failed", e)
            mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    // ── Dictionary entry (issue / work) shared logic ─────────────────────────

    private fun addDictionaryEntry(
        patrolId: String,
        checkpointVisitId: String,
        checkpointId: String,
        checkpointName: String,
        entryType: String,
        name: String,
        description: String,
        note: String,
        operationType: String
    ): Map<String, Any?> = synchronized(atomicLock) {
        // Issues and works share this body and differ only in the entryType stored locally and the
        // operationType queued.
        try {
            // The same tempId goes into both the local pending entry and the queued payload, which
            // lets the two be matched once the server answers.
            val tempId = UUID.randomUUID().toString()

            // Store pending entry in MMKV for instant UI query
            val entry = mapOf(
                "tempId" to tempId,
                "patrolId" to patrolId,
                "checkpointVisitId" to checkpointVisitId,
                "checkpointId" to checkpointId,
                "checkpointName" to checkpointName,
                "type" to entryType,
                "name" to name,
                "description" to description,
                "note" to note,
                "createdAt" to TimeUtils.nowMs(),
                "syncStatus" to "pending"
            )
            // Issues and works land in the same pendingEntries array for the patrol, told apart
            // only by their type field.
            val entriesKey = PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId)
            val entries: JsonArray = mmkv.getJsonArray(entriesKey, gson)
            entries.add(gson.toJsonTree(entry))
            // The whole array is read, extended by one element and written back, so the cost of
            // each add grows with the number of pending entries.
            mmkv.putJsonArray(entriesKey, entries, gson)

            // Enqueue to QueueStorage (MMKV)
            val data = gson.toJson(mapOf(
                "checkpointVisitId" to checkpointVisitId,
                "tempId" to tempId,
                "description" to name,
                "note" to (note.ifEmpty { description })
            ))
            // In the payload built above, the server field description carries the entry name, and
            // note falls back to description when note is empty; for example note "" with
            // description "leak at valve" sends note "leak at valve".
            val operationId = queueStorage.enqueueSync(
                type = operationType,
                patrolId = patrolId,
                data = data,
                priority = "normal"
            )

            emitOperationQueued(operationId, operationType, patrolId)
            if (isOnlineCheck()) triggerSync()

            Log.d(TAG, "addDictionaryEntry($entryType): success, tempId=$tempId, operationId=$operationId")
            // The tempId is returned rather than the operation id, since the UI queries pending
            // entries by tempId.
            mapOf("success" to true, "entryId" to tempId)
        } catch (e: Exception) {
            Log.e(TAG, "addDictionaryEntry($entryType) failed", e)
            mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    fun addIssue(patrolId: String, checkpointVisitId: String, checkpointId: String, checkpointName: String, name: String, description: String, note: String): Map<String, Any?> =
        addDictionaryEntry(patrolId, checkpointVisitId, checkpointId, checkpointName, "issue", name, description, note, "add_issue")

    fun addWork(patrolId: String, checkpointVisitId: String, checkpointId: String, checkpointName: String, name: String, description: String, note: String): Map<String, Any?> =
        addDictionaryEntry(patrolId, checkpointVisitId, checkpointId, checkpointName, "work", name, description, note, "add_work")

    // ── addSensor ─────────────────────────────────────────────────────────────

    fun addSensor(
        patrolId: String,
        checkpointVisitId: String,
        checkpointId: String,
        checkpointName: String,
        sensorId: String,
        sensorName: String,
        value: Double,
        measureUnit: String,
        note: String
    ): Map<String, Any?> = synchronized(atomicLock) {
        try {
            // The local reading and the queued payload get the same tempId and the same ISO
            // actionAt; createdAt in the local record is epoch milliseconds instead.
            val tempId = UUID.randomUUID().toString()
            val actionAt = TimeUtils.nowIso()

            // Store pending sensor reading in MMKV for instant UI query
            val sensorEntry = mapOf(
                "tempId" to tempId,
                "patrolId" to patrolId,
                "checkpointVisitId" to checkpointVisitId,
                "checkpointId" to checkpointId,
                "checkpointName" to checkpointName,
                "sensorId" to sensorId,
                "sensorName" to sensorName,
                "value" to value,
                "measureUnit" to measureUnit,
                "note" to note,
                "actionAt" to actionAt,
                "createdAt" to TimeUtils.nowMs(),
                "syncStatus" to "pending"
            )
            // Sensor readings use their own pendingSensors array per patrol, separate from issue
            // and work entries.
            val sensorsKey = PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId)
            val sensors: JsonArray = mmkv.getJsonArray(sensorsKey, gson)
            sensors.add(gson.toJsonTree(sensorEntry))
            mmkv.putJsonArray(sensorsKey, sensors, gson)

            // Enqueue to QueueStorage (MMKV)
            val data = gson.toJson(mapOf(
                "checkpointVisitId" to checkpointVisitId,
                "checkpointId" to checkpointId,
                "sensorId" to sensorId,
                "sensorName" to sensorName,
                "value" to value,
                "tempId" to tempId,
                "actionAt" to actionAt,
                "note" to note
            ))
            val operationId = queueStorage.enqueueSync(
                type = "add_sensor",
                patrolId = patrolId,
                data = data,
                priority = "normal"
            )

            emitOperationQueued(operationId, "add_sensor", patrolId)
            // This extra event is sent only for sensors, so listeners can reload the pending
            // sensor list without filtering generic queue events.
            eventEmitter("onPendingSensorsChanged", mapOf("patrolId" to patrolId))
            if (isOnlineCheck()) triggerSync()

            Log.d(TAG, "addSensor: success, tempId=$tempId")
            mapOf("success" to true, "entryId" to tempId)
        } catch (e: Exception) {
            Log.e(TAG, "addSensor failed", e)
            mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    // ── visitCheckpoint ───────────────────────────────────────────────────────

    private fun markCheckpointVisited(patrolId: String, checkpointVisitId: String, visitedAt: String): Boolean {
        // Returns true both for a new write and when the visit id is already stored, so
        // visitCheckpoint goes on to enqueue a scan in either case.
        return try {
            val visitsKey = PatrolSyncConstants.PatrolKeys.visits(patrolId)
            val visits = mmkv.getJsonArray(visitsKey, gson)

            // Linear scan over the stored visits; an element with no checkpointVisitId yields null
            // and never matches, while a non-object element throws and makes this method return
            // false.
            for (v in visits) {
                val obj = v.asJsonObject
                val id = obj.get("checkpointVisitId")?.asString
                if (id == checkpointVisitId) {
                    Log.d(TAG, "Checkpoint $checkpointVisitId already visited")
                    return true
                }
            }

            val visitData = JsonObject().apply {
                addProperty("checkpointVisitId", checkpointVisitId)
                addProperty("visitedAt", visitedAt)
                addProperty("status", "visited")
            }
            // A new visit is appended with status visited; an existing record is never updated
            // here.
            visits.add(visitData)
            mmkv.putJsonArray(visitsKey, visits, gson)

            // onVisitsChanged fires only when a record was actually added, not for an
            // already-visited id.
            eventEmitter("onVisitsChanged", mapOf("patrolId" to patrolId))
            Log.d(TAG, "Marked checkpoint $checkpointVisitId as visited")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to mark checkpoint visited", e)
            false
        }
    }

    /**
     * markCheckpointVisited has no lock of its own and is called only from here, inside
     * atomicLock.
     */
    fun visitCheckpoint(
        patrolId: String,
        checkpointVisitId: String,
        checkpointId: String,
        visitedAt: String,
        endedAt: String? = null
    ): Map<String, Any?> = synchronized(atomicLock) {
        try {
            val wrote = markCheckpointVisited(patrolId, checkpointVisitId, visitedAt)
            // This returns from visitCheckpoint itself; when the MMKV write fails nothing is
            // enqueued and no event is sent.
            if (!wrote) return mapOf("success" to false, "error" to "Failed to mark checkpoint visited in MMKV")

            val scanData = mutableMapOf<String, Any>(
                "checkpointVisitId" to checkpointVisitId,
                "checkpointId" to checkpointId,
                "visitedAt" to visitedAt
            )
            // endedAt is added only when given, so the payload omits the key entirely instead of
            // carrying null.
            if (endedAt != null) {
                scanData["endedAt"] = endedAt
            }
            val data = gson.toJson(scanData)

            // Enqueue checkpoint_scan operation with high priority
            val operationId = queueStorage.enqueueSync(
                type = "checkpoint_scan",
                patrolId = patrolId,
                data = data,
                priority = "high"
            )

            // A visit returns its queue operation id as entryId, like addComment, because it has
            // no tempId.
            emitOperationQueued(operationId, "checkpoint_scan", patrolId)
            if (isOnlineCheck()) triggerSync()

            Log.d(TAG, "visitCheckpoint: success, operationId=$operationId")
            mapOf("success" to true, "entryId" to operationId)
        } catch (e: Exception) {
            Log.e(TAG, "visitCheckpoint failed", e)
            mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun emitOperationQueued(operationId: String, type: String, patrolId: String) {
        // Shared by all operations so every queued item reports the same three fields: operation
        // id, type and patrol id.
        eventEmitter("onOperationQueued", mapOf(
            "operationId" to operationId,
            "type" to type,
            "patrolId" to patrolId
        ))
    }
}
