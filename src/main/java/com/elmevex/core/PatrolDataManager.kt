/*
 * Stores each patrol's data and checkpoint visit list in MMKV as JSON strings, under keys built by
 * PatrolKeys from the patrol ID. Each patrol has a locally set data copy, a backend data copy
 * written by refreshPatrolData, and a visits array. markCheckpointVisited and refreshPatrolData
 * both write the visits array, then report the change through eventEmitter with the patrol ID.
 * Most errors are logged and turned into a false return or a no-op.
 */
package com.elmevex.core

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants.PatrolKeys

/**
 * Manages local MMKV reads/writes for patrol data and visit status.
 */
class PatrolDataManager(
    private val mmkv: MMKV,
    private val gson: Gson,
    private val httpClient: PatrolHttpClient,
    private val eventEmitter: (event: String, data: Map<String, String>) -> Unit
) {
    companion object {
        private const val TAG = "ElmeVex"
    }

    // MARK: - Patrol Data Cache

    fun setPatrolData(patrolId: String, dataJson: String): Boolean {
        return try {
            // Only the local key is written, so once set it hides any later refreshed copy from
            // getPatrolData until clearPatrolData removes it.
            val localKey = PatrolKeys.localData(patrolId)
            mmkv.encode(localKey, dataJson)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set patrol data", e)
            false
        }
    }

    fun getPatrolData(patrolId: String): String? {
        val localKey = PatrolKeys.localData(patrolId)
        // Data set locally by setPatrolData comes first; otherwise the data stored by
        // refreshPatrolData is returned.
        val cached = mmkv.decodeString(localKey, null)
        if (cached != null) {
            return cached
        }

        return mmkv.decodeString(PatrolKeys.data(patrolId), null)
    }

    fun clearPatrolData(patrolId: String) {
        val localKey = PatrolKeys.localData(patrolId)
        val dataKey = PatrolKeys.data(patrolId)
        val visitsKey = PatrolKeys.visits(patrolId)
        mmkv.removeValueForKey(localKey)
        mmkv.removeValueForKey(dataKey)
        // Removing the visits key means getCheckpointStatuses falls back to "[]" afterwards.
        mmkv.removeValueForKey(visitsKey)
        Log.d(TAG, "Cleared patrol data for $patrolId")
    }

    // MARK: - Visit Status

    /**
     * Get checkpoint statuses from cached data.
     * Returns array of visit objects with checkpointVisitId, status, etc.
     */
    fun getCheckpointStatuses(patrolId: String): String {
        val visitsKey = PatrolKeys.visits(patrolId)
        // A missing key yields the "[]" default. The stored string is returned without parsing, so
        // a malformed value passes through unchanged.
        val cached = mmkv.decodeString(visitsKey, "[]")
        return cached ?: "[]"
    }

    /**
     * Mark checkpoint as visited.
     * Updates local cache and emits onVisitsChanged.
     *
     * @param patrolId The patrol ID
     * @param checkpointVisitId The checkpoint visit ID
     * @param visitedAt ISO timestamp of visit
     */
    fun markCheckpointVisited(
        patrolId: String,
        checkpointVisitId: String,
        visitedAt: String
    ): Boolean {
        return try {
            val visitsKey = PatrolKeys.visits(patrolId)
            val cached = mmkv.decodeString(visitsKey, "[]") ?: "[]"

            val visitsArray = try {
                // A stored value that is not a JSON array starts a fresh empty array instead of
                // failing the call. That stale value is overwritten when the new visit is saved.
                gson.fromJson(cached, JsonArray::class.java) ?: JsonArray()
            } catch (e: Exception) {
                JsonArray()
            }

            // Check if already visited
            var alreadyVisited = false
            // A repeat call for the same checkpointVisitId writes nothing and emits no event, yet
            // still returns true. An element that is not an object throws here, and the outer
            // catch returns false.
            for (element in visitsArray) {
                val obj = element.asJsonObject
                if (obj.get("checkpointVisitId")?.asString == checkpointVisitId) {
                    alreadyVisited = true
                    break
                }
            }

            if (alreadyVisited) {
                Log.d(TAG, "Checkpoint $checkpointVisitId already visited")
                true
            } else {
                // Add new visit
                val newVisit = JsonObject().apply {
                    addProperty("checkpointVisitId", checkpointVisitId)
                    addProperty("visitedAt", visitedAt)
                    addProperty("status", "visited")
                }
                // Example: stored [{"checkpointVisitId":"a",...}] plus id "b" gives two entries.
                // The whole array is re-serialized and written back.
                visitsArray.add(newVisit)

                val jsonStr = gson.toJson(visitsArray)
                mmkv.encode(visitsKey, jsonStr)

                // Emit visits changed event
                eventEmitter("onVisitsChanged", mapOf("patrolId" to patrolId))
                Log.d(TAG, "Marked checkpoint $checkpointVisitId as visited")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to mark checkpoint visited", e)
            false
        }
    }

    /**
     * Refresh patrol data from backend.
     */
    suspend fun refreshPatrolData(patrolId: String) {
        try {
            // A failed result is dropped: nothing is written or logged.
            val result = httpClient.getPatrolData(patrolId)
            if (result.isSuccess) {
                val jsonStr = result.getOrNull()
                if (jsonStr != null) {
                    val dataKey = PatrolKeys.data(patrolId)
                    mmkv.encode(dataKey, jsonStr)

                    // This fires before the body is parsed. If the JSON is not an object, the data
                    // stays saved and this event has already fired, but the catch skips the visits
                    // update.
                    eventEmitter("onPatrolDataChanged", mapOf("patrolId" to patrolId))

                    // Also update visits if present
                    val jsonObj = gson.fromJson(jsonStr, JsonObject::class.java)
                    val visits = jsonObj.get("visits")
                    if (visits != null) {
                        val visitsKey = PatrolKeys.visits(patrolId)
                        // This replaces the local visits array wholesale with the server's,
                        // including entries added by markCheckpointVisited.
                        mmkv.encode(visitsKey, gson.toJson(visits))
                        eventEmitter("onVisitsChanged", mapOf("patrolId" to patrolId))
                    }
                }
                Log.d(TAG, "Refreshed patrol data for $patrolId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to refresh patrol data", e)
        }
    }
}
