/*
 * Tracks one media file's upload for a patrol checkpoint: fixed identity fields plus mutable
 * progress, status, retry count and resulting file metadata. Callers change the var fields in
 * place as the upload advances, and nothing here refreshes updatedAt. toMap serializes the entry,
 * writing status through toJsonString so MediaUploadStatus.fromString can read it back.
 */
package com.elmevex.domain.entity

import com.elmevex.shared.TimeUtils

data class MediaUploadEntry(
    val uploadId: String,
    val uri: String,
    val type: String,
    val patrolId: String,
    val organizationId: String,
    val groupId: String,
    val checkpointId: String,
    val checkpointVisitId: String,
    val checkpointName: String,
    var progress: Int = 0,
    var status: MediaUploadStatus = MediaUploadStatus.QUEUED,
    var error: String? = null,
    var retryCount: Int = 0,
    var fileId: String? = null,
    var fileUrl: String? = null,
    var fileSize: Long? = null,
    var contentType: String? = null,
    val createdAt: Long = TimeUtils.nowMs(),
    var updatedAt: Long = TimeUtils.nowMs()
) {
    /**
     * Only FAILED entries can retry, and PERMANENT is excluded; with MAX_RETRIES at 5, an entry
     * whose retryCount reaches 5 is no longer retryable.
     */
    fun canRetry(): Boolean =
        status == MediaUploadStatus.FAILED && retryCount < MAX_RETRIES

    /**
     * Derived from type alone and ignores the stored contentType; any other type, including
     * "Photo" with different case, maps to the generic binary type.
     */
    fun inferContentType(): String =
        when (type) {
            "photo" -> "image/jpeg"
            "video" -> "video/mp4"
            else    -> "application/octet-stream"
        }

    /**
     * True only for the three active stages; QUEUED, COMPLETED, FAILED and PERMANENT all read
     * false.
     */
    val isInProgress: Boolean
        get() = status in listOf(
            MediaUploadStatus.UPLOADING,
            MediaUploadStatus.PROCESSING,
            MediaUploadStatus.ATTACHING
        )

    fun toMap(): Map<String, Any?> = mapOf(
        "uploadId"           to uploadId,
        "uri"                to uri,
        "type"               to type,
        "patrolId"           to patrolId,
        "organizationId"     to organizationId,
        "groupId"            to groupId,
        "checkpointId"       to checkpointId,
        "checkpointVisitId"  to checkpointVisitId,
        "checkpointName"     to checkpointName,
        "progress"           to progress,
        "status"             to status.toJsonString(),
        "error"              to error,
        "retryCount"         to retryCount,
        "fileId"             to fileId,
        "fileUrl"            to fileUrl,
        "fileSize"           to fileSize,
        "contentType"        to contentType,
        "createdAt"          to createdAt,
        "updatedAt"          to updatedAt
    )

    companion object {
        const val MAX_RETRIES = 5
        const val MAX_FILE_SIZE_BYTES = 50L * 1024 * 1024 // 50 MB
    }
}
