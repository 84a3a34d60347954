/*
 * Lifecycle states of a media upload, written as lowercase names by toJsonString and parsed
 * case-insensitively by fromString.
 */
package com.elmevex.domain.entity

enum class MediaUploadStatus {
    QUEUED, UPLOADING, PROCESSING, ATTACHING, COMPLETED, FAILED, PERMANENT;

    companion object {
        // Unknown values fall back to QUEUED.
        fun fromString(value: String): MediaUploadStatus =
            try {
                valueOf(value.uppercase())
            } catch (e: IllegalArgumentException) {
                QUEUED
            }
    }

    fun toJsonString(): String = name.lowercase()
}
