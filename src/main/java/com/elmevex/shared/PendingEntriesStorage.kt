/*
 * Edits the per-patrol lists of pending entries and pending sensors, which are stored in MMKV as
 * JSON array strings under keys from PatrolSyncConstants.PatrolKeys. Each edit reads the whole
 * string, parses it with Gson, removes or updates the objects whose "tempId" matches, and writes
 * the whole array back. A missing key reads as an empty array. Any exception thrown before the
 * write is caught and logged, and the stored value is left as it was.
 */
package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

/**
 * Works on whichever MMKV instance is passed in, which has to be the same store that the readers
 * of these keys use.
 */
class PendingEntriesStorage(
    private val mmkv: MMKV,
    private val gson: Gson
) {
    companion object {
        private const val TAG = PatrolSyncConstants.TAG
    }

    fun removePendingEntry(patrolId: String, tempId: String) {
        try {
            val key = PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId)
            // A missing key is treated as "[]", so a removal on a patrol with nothing stored
            // writes "[]" back.
            val entriesJson = mmkv.decodeString(key) ?: "[]"

            // JSON text that is not an array makes fromJson throw, so the method ends in the catch
            // block without writing anything.
            val entriesArray: JsonArray = gson.fromJson(entriesJson, JsonArray::class.java) ?: JsonArray()
            
            val newArray = JsonArray()
            for (element in entriesArray) {
                // Elements that are not JSON objects are never copied, so a removal also drops any
                // non-object items from the stored array.
                if (element is JsonObject) {
                    val entryTempId = element.get("tempId")
                    // Every object whose tempId differs is kept, so all duplicates of the given
                    // tempId are removed, not just the first. An object without a tempId gives
                    // null, which never equals the argument, so it is kept. A tempId that is not a
                    // primitive makes asString throw, and the whole removal is abandoned.
                    if (entryTempId?.asString != tempId) {
                        newArray.add(element)
                    }
                }
            }

            mmkv.encode(key, gson.toJson(newArray))
            Log.d(TAG, "Removed pending entry: patrolId=$patrolId, tempId=$tempId")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove pending entry", e)
        }
    }

    /**
     * Applies the same filtering as removePendingEntry to the pendingSensors key.
     */
    fun removePendingSensor(patrolId: String, tempId: String) {
        try {
            val key = PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId)
            val sensorsJson = mmkv.decodeString(key) ?: "[]"

            val sensorsArray: JsonArray = gson.fromJson(sensorsJson, JsonArray::class.java) ?: JsonArray()
            
            val newArray = JsonArray()
            for (element in sensorsArray) {
                if (element is JsonObject) {
                    val sensorTempId = element.get("tempId")
                    if (sensorTempId?.asString != tempId) {
                        newArray.add(element)
                    }
                }
            }

            mmkv.encode(key, gson.toJson(newArray))
            Log.d(TAG, "Removed pending sensor: patrolId=$patrolId, tempId=$tempId")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove pending sensor", e)
        }
    }

    /**
     * Unlike the removals, this edits the parsed array in place and writes every element back,
     * non-object items included.
     */
    fun updatePendingEntryStatus(patrolId: String, tempId: String, status: String, serverId: String?) {
        try {
            val key = PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId)
            val entriesJson = mmkv.decodeString(key) ?: "[]"

            val entriesArray: JsonArray = gson.fromJson(entriesJson, JsonArray::class.java) ?: JsonArray()
            
            for (element in entriesArray) {
                if (element is JsonObject) {
                    val entryTempId = element.get("tempId")
                    // Because of the break, only the first object with a matching tempId is
                    // changed, and later duplicates keep their old status. If nothing matches, the
                    // array is written back with the same content.
                    if (entryTempId?.asString == tempId) {
                        element.addProperty("syncStatus", status)
                        // A null serverId leaves any existing serverId field as it was; it is not
                        // removed.
                        serverId?.let { element.addProperty("serverId", it) }
                        break
                    }
                }
            }

            mmkv.encode(key, gson.toJson(entriesArray))
            Log.d(TAG, "Updated pending entry status: tempId=$tempId, status=$status")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to update pending entry status", e)
        }
    }

    /**
     * Does the same as updatePendingEntryStatus, but on the pendingSensors key.
     */
    fun updatePendingSensorStatus(patrolId: String, tempId: String, status: String, serverId: String?) {
        try {
            val key = PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId)
            val sensorsJson = mmkv.decodeString(key) ?: "[]"

            val sensorsArray: JsonArray = gson.fromJson(sensorsJson, JsonArray::class.java) ?: JsonArray()
            
            for (element in sensorsArray) {
                if (element is JsonObject) {
                    val sensorTempId = element.get("tempId")
                    if (sensorTempId?.asString == tempId) {
                        element.addProperty("syncStatus", status)
                        serverId?.let { element.addProperty("serverId", it) }
                        break
                    }
                }
            }

            mmkv.encode(key, gson.toJson(sensorsArray))
            Log.d(TAG, "Updated pending sensor status: tempId=$tempId, status=$status")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to update pending sensor status", e)
        }
    }

    /**
     * Returns the raw stored JSON text without parsing it, or "[]" when the key is missing. It has
     * no try/catch, so a storage exception reaches the caller.
     */
    fun getPendingEntries(patrolId: String): String {
        val key = PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId)
        return mmkv.decodeString(key) ?: "[]"
    }
}
