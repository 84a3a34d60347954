/*
 * Stores a JsonArray in MMKV as a Gson string; updateJsonArray reads, mutates in place and writes
 * it back.
 */
package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.tencent.mmkv.MMKV

fun MMKV.getJsonArray(key: String, gson: Gson): JsonArray {
    val json = decodeString(key, "[]") ?: "[]"
    return try {
        // A missing key or unparsable string yields an empty array, which updateJsonArray then
        // writes back over the stored value.
        gson.fromJson(json, JsonArray::class.java) ?: JsonArray()
    } catch (e: Exception) {
        Log.w(TAG, "Failed to parse JsonArray for key $key", e)
        JsonArray()
    }
}

fun MMKV.putJsonArray(key: String, array: JsonArray, gson: Gson) {
    encode(key, gson.toJson(array))
}

fun MMKV.updateJsonArray(key: String, gson: Gson, transform: (JsonArray) -> Unit) {
    val array = getJsonArray(key, gson)
    transform(array)
    putJsonArray(key, array, gson)
}

private const val TAG = "MmkvExtensions"
