/*
 * Supplies the current time corrected by a server offset kept in MMKV, either as epoch
 * milliseconds or as a UTC ISO-8601 string with millisecond precision.
 */
package com.elmevex.shared

import android.util.Log
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
    private val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // Device time corrected by the stored server time offset (ms); offset defaults to 0.
    fun nowMs(): Long {
        val mmkv = MMKV.defaultMMKV()
        val offset = mmkv.decodeDouble(PatrolSyncConstants.SERVER_TIME_OFFSET_KEY, 0.0).toLong()
        val deviceTime = System.currentTimeMillis()
        // For example, a device time of 1,000,000 and a stored offset of -250.7, truncated to
        // -250, give 999,750.
        val correctedTime = deviceTime + offset
        Log.d("TimeUtils", "nowMs: offset=${offset}ms, device=$deviceTime, corrected=$correctedTime")
        return correctedTime
    }

    fun nowIso(): String {
        // SimpleDateFormat keeps internal state while formatting, so the shared formatter is used
        // only inside this lock.
        synchronized(isoFormatter) {
            return isoFormatter.format(Date(nowMs()))
        }
    }
}
