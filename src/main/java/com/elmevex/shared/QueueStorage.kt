/*
 * Keeps a queue of sync operations as one JSON array under the MMKV key "sync_queue", with each
 * operation stored as a string-keyed map that carries fields such as id, patrolId, status,
 * priority, createdAt and retryCount. Each change reads the whole array with getQueue, edits a
 * copy in memory and writes the whole array back with saveQueue. The read-modify-write runs under
 * one coroutine mutex, so writers don't overwrite each other's changes. Most operations come as a
 * suspend form and a "Sync" form that blocks on Dispatchers.IO, and both share one private body.
 * Pending entry and sensor calls pass straight through to PendingEntriesStorage, and the active
 * patrol id is read from its own key.
 */
package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Queue storage manager using MMKV for persistence.
 * Handles all queue CRUD operations, active patrol state, and maintenance.
 * Delegates pending entries/sensors storage to PendingEntriesStorage.
 */
class QueueStorage(
    private val mmkv: MMKV,
    private val gson: Gson
) {
    companion object {
        private const val TAG = "ElmeVex"
    }

    /**
     * Guards every read-modify-write of "sync_queue"; a kotlinx Mutex is not reentrant, so no
     * locked body may call a suspend or Sync method of this class, or it waits on itself forever.
     */
    private val queueMutex = Mutex()

    // Delegate for pending entries storage
    private val pendingEntriesStorage = PendingEntriesStorage(mmkv, gson)

    // ==================== Queue Operations ====================

    fun getQueue(): List<Map<String, Any?>> {
        // A missing key decodes as "[]", so a fresh install yields an empty list rather than null;
        // this read takes no lock, and callers that then write must hold queueMutex.
        val json = mmkv.decodeString("sync_queue", "[]") ?: "[]"
        return try {
            parseJsonArrayToMapList(json)
        } catch (e: Exception) {
            // A corrupt stored value gives an empty list instead of throwing, and the next save
            // then replaces the stored array with whatever the caller builds from that empty list.
            Log.e(TAG, "Failed to parse queue", e)
            emptyList()
        }
    }

    private fun parseJsonArrayToMapList(json: String): List<Map<String, Any?>> {
        // Array items that are not JSON objects are dropped, so the list can be shorter than the
        // stored array.
        val jsonArray = gson.fromJson(json, JsonArray::class.java) ?: return emptyList()
        return jsonArray.mapNotNull { element: JsonElement ->
            if (element.isJsonObject) jsonObjectToMap(element.asJsonObject) else null
        }
    }

    // Converts a JSON object to a map; nested objects become maps, other array items their JSON text
    private fun jsonObjectToMap(jsonObject: JsonObject): Map<String, Any?> {
        // LinkedHashMap keeps the stored key order, so a save writes the fields back in the order
        // they were read.
        val map = LinkedHashMap<String, Any?>()
        for ((key, value) in jsonObject.entrySet()) {
            map[key] = when {
                value.isJsonNull -> null
                value.isJsonPrimitive -> {
                    val primitive: JsonPrimitive = value.asJsonPrimitive
                    when {
                        primitive.isBoolean -> primitive.asBoolean
                        // Numbers come back as Gson Number objects, not Int or Long, so readers in
                        // this class convert with "as? Number" before comparing; for example
                        // "it[\"priority\"] == 1" would not match.
                        primitive.isNumber -> primitive.asNumber
                        primitive.isString -> primitive.asString
                        else -> primitive.asString
                    }
                }
                value.isJsonObject -> jsonObjectToMap(value.asJsonObject)
                // Inside arrays, only objects become maps; a string item "a" becomes the text
                // "\"a\"" with its quotes, and a number 5 becomes "5".
                value.isJsonArray -> value.asJsonArray.map { element ->
                    if (element.isJsonObject) jsonObjectToMap(element.asJsonObject) else element.toString()
                }
                else -> value.toString()
            }
        }
        return map
    }

    fun saveQueue(queue: List<Map<String, Any?>>) {
        // Overwrites the whole stored array in one write; it takes no lock itself.
        mmkv.encode("sync_queue", gson.toJson(queue))
    }

    /**
     * Only PENDING items are returned, filtered to one patrol when patrolId is given, and sorted
     * by priority and then by createdAt, both ascending. A missing priority counts as 2 and a
     * missing createdAt as 0. For example, {priority 1, createdAt 500} comes before {priority 2,
     * createdAt 100}, and of two priority-2 items the one created earlier comes first.
     */
    suspend fun getPendingOperations(patrolId: String? = null): List<Map<String, Any?>> = queueMutex.withLock {
        val queue = getQueue()
        return@withLock queue
            .filter {
                val status = it["status"]
                status == "PENDING" &&
                        (patrolId == null || it["patrolId"] == patrolId)
            }
            .sortedWith(compareBy<Map<String, Any?>> {
                (it["priority"] as? Number)?.toInt() ?: 2
            }.thenBy {
                (it["createdAt"] as? Number)?.toLong() ?: 0L
            })
    }

    /**
     * Reads without taking queueMutex, and returns PERMANENT items in their stored order.
     */
    fun getPermanentOperations(patrolId: String? = null): List<Map<String, Any?>> {
        return getQueue().filter {
            it["status"] == "PERMANENT" &&
                    (patrolId == null || it["patrolId"] == patrolId)
        }
    }

    suspend fun getPendingCount(patrolId: String): Int = queueMutex.withLock {
        return@withLock getPendingCountInternal(patrolId)
    }

    /**
     * Blocks the calling thread until the mutex is free and the count is done.
     */
    fun getPendingCountSync(patrolId: String): Int = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            getPendingCountInternal(patrolId)
        }
    }

    private fun getPendingCountInternal(patrolId: String): Int {
        return getQueue().count {
            it["patrolId"] == patrolId &&
                    it["status"] == "PENDING"
        }
    }

    // ==================== Enqueue/Cancel ====================

    suspend fun enqueue(type: String, patrolId: String, payload: String, priority: String): String = queueMutex.withLock {
        return@withLock enqueueInternal(type, patrolId, payload, priority)
    }

    fun enqueueSync(type: String, patrolId: String, data: String, priority: String): String = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            enqueueInternal(type, patrolId, data, priority)
        }
    }

    private fun enqueueInternal(type: String, patrolId: String, payload: String, priority: String): String {
        val operationId = UUID.randomUUID().toString()
        // The priority text becomes the stored integer used for ordering, so lower numbers sort
        // first in both getPendingOperations and addOperationToQueue.
        val priorityInt = PatrolSyncConstants.Priority.fromString(priority)
        val operation = mapOf(
            "id" to operationId,
            "type" to type,
            "patrolId" to patrolId,
            "payload" to payload,
            "priority" to priorityInt,
            "createdAt" to TimeUtils.nowMs(),
            "status" to "PENDING",
            "retryCount" to 0
        )
        // New items always start as PENDING with retryCount 0 and a random UUID id, and that id is
        // what cancel and the mark methods look up.
        addOperationToQueue(operation)
        Log.d(TAG, "Enqueued operation $operationId of type $type for patrol $patrolId")
        return operationId
    }

    private fun addOperationToQueue(operation: Map<String, Any?>) {
        val queue = getQueue().toMutableList()
        queue.add(operation)
        // Re-sorts the whole stored queue on each insert by priority and then createdAt, with hard
        // casts, so each stored item is expected to have numeric priority and createdAt values.
        queue.sortWith(compareBy(
            { (it["priority"] as Number).toInt() },
            { (it["createdAt"] as Number).toLong() }
        ))
        saveQueue(queue)
    }

    suspend fun cancel(operationId: String): Boolean = queueMutex.withLock {
        return@withLock cancelInternal(operationId)
    }

    fun cancelSync(operationId: String): Boolean = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            cancelInternal(operationId)
        }
    }

    private fun cancelInternal(operationId: String): Boolean {
        val queue = getQueue().toMutableList()
        // Matches only a PENDING item with that id; an unknown id, or an item that is already
        // SYNCING, FAILED or finished, gives false and nothing is written.
        val index = queue.indexOfFirst {
            it["id"] == operationId &&
                    it["status"] == "PENDING"
        }
        return if (index >= 0) {
            // Items from getQueue are read-only maps, so each update copies the item into a
            // mutable map and puts the copy back in the same slot.
            val operation = queue[index].toMutableMap()
            operation["status"] = "CANCELLED"
            queue[index] = operation
            saveQueue(queue)
            true
        } else {
            false
        }
    }

    // ==================== Status Updates ====================

    suspend fun markStatus(operationId: String, status: String) = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        // Sets any status on the first item with that id, whatever its current status; an unknown
        // id is a silent no-op.
        val index = queue.indexOfFirst { it["id"] == operationId }
        if (index >= 0) {
            val operation = queue[index].toMutableMap()
            operation["status"] = status
            if (status == "SYNCED") {
                // Only SYNCED stamps syncedAt; other statuses leave earlier timestamps as they
                // were.
                operation["syncedAt"] = TimeUtils.nowMs()
            }
            queue[index] = operation
            saveQueue(queue)
        }
    }

    suspend fun markFailed(operationId: String, error: String) = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        val index = queue.indexOfFirst { it["id"] == operationId }
        if (index >= 0) {
            val operation = queue[index].toMutableMap()
            operation["status"] = "FAILED"
            operation["lastError"] = error

            // Network errors don't count as retries. With retryCount 2, a backend error stores 3,
            // while a network error keeps 2; the status becomes FAILED and lastError is set either
            // way.
            if (!isNetworkError(error)) {
                val currentRetry = (operation["retryCount"] as? Number)?.toInt() ?: 0
                operation["retryCount"] = currentRetry + 1
                Log.d(TAG, "Backend error for $operationId, retry count: ${operation["retryCount"]}")
            } else {
                Log.d(TAG, "Network error for $operationId, not counting as retry")
            }

            queue[index] = operation
            saveQueue(queue)
        }
    }

    suspend fun markPermanent(operationId: String, reason: String) = queueMutex.withLock {
        markPermanentInternal(operationId, reason)
    }

    fun markPermanentSync(operationId: String, reason: String) = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            markPermanentInternal(operationId, reason)
        }
    }

    /**
     * Keeps the item in the queue as PERMANENT with the reason and time, so getPermanentOperations
     * can list it until removePermanent or clearPermanentOperations drops it.
     */
    private fun markPermanentInternal(operationId: String, reason: String) {
        val queue = getQueue().toMutableList()
        val index = queue.indexOfFirst { it["id"] == operationId }
        if (index >= 0) {
            val operation = queue[index].toMutableMap()
            operation["status"] = "PERMANENT"
            operation["lastError"] = reason
            operation["permanentAt"] = TimeUtils.nowMs()
            queue[index] = operation
            saveQueue(queue)
            Log.d(TAG, "Marked operation $operationId as PERMANENT: $reason")
        }
    }

    // ==================== Active Patrol ====================

    fun getActivePatrolId(): String? {
        // Returns null when no active patrol is stored, and isActivePatrol then gives false for
        // every id.
        return mmkv.decodeString("active_patrol_id")
    }

    fun isActivePatrol(patrolId: String): Boolean {
        return getActivePatrolId() == patrolId
    }

    // ==================== Pending Entries/Sensors (delegated) ====================

    fun getPendingEntries(patrolId: String): String? {
        // The delegated pending entry and sensor calls don't take queueMutex.
        return pendingEntriesStorage.getPendingEntries(patrolId)
    }

    fun updatePendingEntryStatus(patrolId: String, tempId: String, status: String, reason: String?) {
        pendingEntriesStorage.updatePendingEntryStatus(patrolId, tempId, status, reason)
    }

    fun removePendingEntry(patrolId: String, tempId: String) {
        pendingEntriesStorage.removePendingEntry(patrolId, tempId)
    }

    fun updatePendingSensorStatus(patrolId: String, tempId: String, status: String, reason: String?) {
        pendingEntriesStorage.updatePendingSensorStatus(patrolId, tempId, status, reason)
    }

    fun removePendingSensor(patrolId: String, tempId: String) {
        pendingEntriesStorage.removePendingSensor(patrolId, tempId)
    }

    // ==================== Stats & Queries ====================

    suspend fun getStats(): Triple<Int, Int, Int> = queueMutex.withLock {
        return@withLock getStatsInternal()
    }

    fun getStatsSync(): Triple<Int, Int, Int> = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            getStatsInternal()
        }
    }

    /**
     * The Triple is ordered (pending, failed, syncing); SYNCED, CANCELLED, PERMANENT and any other
     * status are not counted.
     */
    private fun getStatsInternal(): Triple<Int, Int, Int> {
        val queue = getQueue()
        var pending = 0
        var failed = 0
        var syncing = 0

        for (op in queue) {
            when (op["status"]) {
                "PENDING" -> pending++
                "FAILED" -> failed++
                "SYNCING" -> syncing++
            }
        }

        return Triple(pending, failed, syncing)
    }

    suspend fun hasPendingOperations(patrolId: String): Boolean = queueMutex.withLock {
        return@withLock hasPendingOperationsInternal(patrolId)
    }

    fun hasPendingOperationsSync(patrolId: String): Boolean = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            hasPendingOperationsInternal(patrolId)
        }
    }

    private fun hasPendingOperationsInternal(patrolId: String): Boolean {
        return getQueue().any {
            it["patrolId"] == patrolId &&
                    it["status"] == "PENDING"
        }
    }

    // ==================== Queue Maintenance ====================

    suspend fun resetSyncingOperations(patrolId: String? = null) = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        var resetCount = 0
        for (i in queue.indices) {
            val op = queue[i]
            // A null patrolId resets SYNCING items of every patrol; otherwise items of other
            // patrols are skipped.
            if (patrolId != null && op["patrolId"] != patrolId) continue
            if (op["status"] == "SYNCING") {
                val updated = op.toMutableMap()
                // Returns items left in SYNCING to PENDING so getPendingOperations offers them
                // again; retryCount and lastError are kept.
                updated["status"] = "PENDING"
                queue[i] = updated
                resetCount++
            }
        }
        // Writes only when something changed, so a call with nothing to reset leaves storage
        // untouched.
        if (resetCount > 0) {
            saveQueue(queue)
            Log.d(TAG, "Reset $resetCount SYNCING operations to PENDING for patrol ${patrolId ?: "all"}")
        }
    }

    suspend fun retryAllFailed(patrolId: String? = null): Int = queueMutex.withLock {
        return@withLock retryAllFailedInternal(patrolId)
    }

    fun retryAllFailedSync(patrolId: String? = null): Int = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            retryAllFailedInternal(patrolId)
        }
    }

    private fun retryAllFailedInternal(patrolId: String? = null): Int {
        val queue = getQueue().toMutableList()
        var retryCount = 0
        for (i in queue.indices) {
            val op = queue[i]
            if (op["status"] == "FAILED") {
                if (patrolId == null || op["patrolId"] == patrolId) {
                    val updated = op.toMutableMap()
                    updated["status"] = "PENDING"
                    // Setting retryCount back to 0 gives each retried item a fresh count of
                    // backend failures.
                    updated["retryCount"] = 0
                    queue[i] = updated
                    retryCount++
                }
            }
        }
        if (retryCount > 0) {
            saveQueue(queue)
        }
        return retryCount
    }

    fun removePermanent(operationId: String): Boolean = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            // Removes only the PERMANENT item with that id; a PENDING or FAILED item with the same
            // id stays, and the call returns false.
            val removed = queue.removeAll { it["id"] == operationId && it["status"] == "PERMANENT" }
            if (removed) {
                saveQueue(queue)
                Log.d(TAG, "Removed permanent operation $operationId")
            }
            return@withLock removed
        }
    }

    fun clearPermanentOperations(): Int = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val initialSize = queue.size
            queue.removeAll { it["status"] == "PERMANENT" }
            // The count comes from the size difference; for example, 10 items with 3 PERMANENT
            // leave 7, and the call returns 3.
            val removed = initialSize - queue.size
            if (removed > 0) {
                saveQueue(queue)
                Log.d(TAG, "Cleared $removed permanent operations")
            }
            return@withLock removed
        }
    }

    fun clearPatrolOperations(patrolId: String): Int = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val initialSize = queue.size
            // Removes every item of that patrol whatever its status, including PENDING and SYNCING
            // ones.
            queue.removeAll { it["patrolId"] == patrolId }
            val removed = initialSize - queue.size
            if (removed > 0) {
                saveQueue(queue)
                Log.d(TAG, "Cleared $removed operations for patrol $patrolId")
            }
            return@withLock removed
        }
    }

    // ==================== Helpers ====================

    fun isNetworkError(error: String): Boolean = PatrolSyncConstants.isNetworkError(error)

    /**
     * Passes the error text to PatrolSyncConstants, the same way isNetworkError does for the check
     * in markFailed.
     */
    fun isPermanentError(error: String): Boolean = PatrolSyncConstants.isPermanentError(error)
}
