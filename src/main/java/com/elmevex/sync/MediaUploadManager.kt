package com.elmevex.sync

import android.content.ContentResolver
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.elmevex.domain.entity.MediaUploadEntry
import com.elmevex.domain.entity.MediaUploadStatus
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.TokenManager
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MediaUploadManager - Native media upload queue manager
 *
 * Processes media uploads in a background coroutine.
 * Uses MMKV storage for queue persistence and supports foreground priority
 * for uploads of the active patrol.
 *
 * Upload flow:
 * 1. getPresignedUrl - Get S3 upload URL from backend
 * 2. S3 PUT - Upload file directly to S3
 * 3. notifyUploadFinished - Notify backend upload is complete
 * 4. attachFileToPatrol - Attach file to patrol/checkpoint
 * 5. pollFileStatus - Wait for processing to complete
 *
 * Components:
 * - MediaUploadHttpClient: HTTP/S3 communication
 * - MediaFileUtils: File operations and URI handling
 */
class MediaUploadManager(
        private val context: Context,
        private val mmkv: MMKV,
        private val tokenManager: TokenManager,
        contentResolver: ContentResolver,
        private val gson: Gson,
        // Callback for emitting upload events
        private val eventEmitter: (eventName: String, params: Map<String, Any?>) -> Unit,
        // Callback to check if device is online
        private val isOnlineCheck: () -> Boolean = { true }
) {
    companion object {
        private const val TAG = "ElmeVex"

        private const val MEDIA_QUEUE_KEY = "media_upload_queue"
        // In-progress uploads older than this are treated as stuck
        private const val STUCK_UPLOAD_THRESHOLD_MS = 90000L
        private const val MAX_RETRIES = 5
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val isProcessing = AtomicBoolean(false)
    private val queueMutex = Mutex()

    // Delegated components
    private val httpClient = MediaUploadHttpClient(tokenManager, gson)
    private val fileUtils = MediaFileUtils(context, contentResolver)

    // ============================================
    // Event Emission
    // ============================================

    private fun emitProgress(entry: MediaUploadEntry, progress: Int, stage: String) {
        eventEmitter(
                "onMediaUploadProgress",
                mapOf(
                        "uploadId" to entry.uploadId,
                        "progress" to progress,
                        "stage" to stage
                )
        )
    }

    private fun emitFailed(
            entry: MediaUploadEntry,
            error: String,
            permanent: Boolean,
            networkError: Boolean? = null
    ) {
        eventEmitter(
                "onMediaUploadFailed",
                mutableMapOf<String, Any?>(
                        "uploadId" to entry.uploadId,
                        "error" to error,
                        "retryCount" to entry.retryCount,
                        "permanent" to permanent
                ).apply {
                    if (networkError != null) put("isNetworkError", networkError)
                    // Include patrolId for report mode upload tracking
                    put("patrolId", entry.patrolId)
                }
        )
    }

    // ============================================
    // Upload Processing
    // ============================================

    /**
     * Handle upload failure - determines if error is permanent, network-related, or retryable
     */
    private suspend fun handleUploadFailure(entry: MediaUploadEntry, error: String) {
        val isNetworkErr = isNetworkError(error)
        val isPermanent = isPermanentHttpError(error)

        Log.e(
                TAG,
                "handleUploadFailure: uploadId=${entry.uploadId}, error=$error, isNetwork=$isNetworkErr, isPermanent=$isPermanent"
        )
        fileUtils.logFileDiagnostics(entry.uri, "handleUploadFailure")

        entry.error = error
        entry.updatedAt = System.currentTimeMillis()

        // Permanent errors are checked before network ones. A message that matches both is dropped
        // without retry and its local file is deleted.
        when {
            isPermanent -> {
                fileUtils.deleteLocalFile(entry.uri)
                removeEntryInternal(entry.uploadId)
                Log.d(TAG, "Removed permanent upload ${entry.uploadId} from queue")
                // emitFailed runs after removal, but the entry object is still in memory, so the
                // event carries the final error and retryCount.
                emitFailed(entry, error, permanent = true)
            }
            // Network failures go back to QUEUED without incrementing retryCount, so an upload can
            // wait through any number of offline periods without being discarded.
            isNetworkErr -> {
                Log.w(TAG, "Network error - will retry when online")
                entry.status = MediaUploadStatus.QUEUED
                updateEntry(entry)
                emitFailed(entry, error, permanent = false, networkError = true)
            }
            else -> {
                // retryCount is incremented before the comparison. With MAX_RETRIES = 5 the fifth
                // backend failure removes the entry, so it is attempted at most five times in all.
                entry.retryCount++
                Log.e(TAG, "Backend error - retry ${entry.retryCount}/$MAX_RETRIES")

                // Exhausted and permanent entries are removed from the queue outright rather than
                // stored with a PERMANENT status. The only trace left is the failed event with
                // permanent = true.
                if (entry.retryCount >= MAX_RETRIES) {
                    fileUtils.deleteLocalFile(entry.uri)
                    removeEntryInternal(entry.uploadId)
                    Log.d(TAG, "Removed max-retries upload ${entry.uploadId} from queue")
                    emitFailed(entry, error, permanent = true)
                } else {
                    entry.status = MediaUploadStatus.QUEUED
                    updateEntry(entry)
                    emitFailed(entry, error, permanent = false)
                }
            }
        }
    }

    /**
     * Check if error is network-related (retryable when back online)
     */
    private fun isNetworkError(error: String): Boolean = PatrolSyncConstants.isNetworkError(error)

    /**
     * Check if error is a permanent HTTP failure (don't retry)
     */
    private fun isPermanentHttpError(error: String): Boolean {
        // Check for 400, 404 and 422 status codes in the error message
        if (error.contains(": 400") ||
                        error.contains(": 404") ||
                        error.contains(": 422") ||
                        error.contains(" 400") ||
                        error.contains(" 404") ||
                        error.contains(" 422")
        ) {
            return true
        }

        // File-specific permanent errors
        if (error.contains("File does not exist") ||
                        error.contains("File not found") ||
                        error.contains("Cannot read file")
        ) {
            return true
        }

        return false
    }

    /**
     * Mark an upload as permanent failure
     */
    private suspend fun markAsPermanent(uploadId: String, reason: String) {
        queueMutex.withLock {
            try {
                val queue = getQueue().toMutableList()
                val index = queue.indexOfFirst { it.uploadId == uploadId }
                if (index >= 0) {
                    queue[index].status = MediaUploadStatus.PERMANENT
                    queue[index].error = reason
                    queue[index].updatedAt = System.currentTimeMillis()
                    saveQueue(queue)
                    Log.d(TAG, "Marked upload $uploadId as PERMANENT: $reason")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark upload as permanent", e)
            }
        }
    }

    /**
     * Process a single upload entry
     *
     * If entry already has a fileId, skips upload steps and goes directly to attach.
     * Otherwise, performs full upload flow: presigned URL → S3 PUT → notify → attach → poll.
     */
    private suspend fun processUpload(entry: MediaUploadEntry) {
        val startTime = System.currentTimeMillis()

        // Entry already uploaded: continue from the attach step
        val existingFileId = entry.fileId
        if (existingFileId != null) {
            processUploadFromAttach(entry, existingFileId, startTime)
            return
        }

        // === FULL UPLOAD FLOW ===

        // Verify file exists before starting upload
        if (!fileUtils.fileExists(entry.uri)) {
            throw Exception("File does not exist: ${entry.uri}")
        }

        // Mark as uploading
        entry.status = MediaUploadStatus.UPLOADING
        entry.progress = 0
        updateEntry(entry)
        emitProgress(entry, 0, "uploading")

        // Step 1: Get presigned URL
        val presignedResult =
                httpClient.getPresignedUrl(
                        entry.inferContentType(),
                        entry.organizationId,
                        entry.groupId
                )
        if (presignedResult.isFailure) {
            throw presignedResult.exceptionOrNull() ?: Exception("Failed to get presigned URL")
        }
        val (url, key) = presignedResult.getOrThrow()

        emitProgress(entry, 10, "uploading")

        // Step 2: Upload to S3 with progress updates
        val file = fileUtils.getFileFromUri(entry.uri) ?: throw Exception("Cannot read file")
        val uploadResult =
                httpClient.uploadToS3(url, file, entry.inferContentType()) { progress ->
                    // Scale progress from 10-70%
                    val scaledProgress = 10 + (progress * 0.6).toInt()
                    entry.progress = scaledProgress
                    emitProgress(entry, scaledProgress, "uploading")
                }
        if (uploadResult.isFailure) {
            throw uploadResult.exceptionOrNull() ?: Exception("Failed to upload to S3")
        }

        emitProgress(entry, 70, "processing")

        // Step 3: Notify upload finished
        entry.status = MediaUploadStatus.PROCESSING
        updateEntry(entry)

        val notifyResult =
                httpClient.notifyUploadFinished(
                        entry.inferContentType(),
                        key,
                        entry.organizationId,
                        entry.groupId
                )
        if (notifyResult.isFailure) {
            throw notifyResult.exceptionOrNull() ?: Exception("Failed to notify upload finished")
        }
        val fileId = notifyResult.getOrThrow()

        // fileId is persisted before attaching. If attach or poll fails, the retry takes the
        // processUploadFromAttach path rather than re-uploading.
        entry.fileId = fileId
        updateEntry(entry)

        emitProgress(entry, 80, "processing")

        // Step 4: Attach to patrol
        entry.status = MediaUploadStatus.ATTACHING
        updateEntry(entry)

        val attachResult =
                httpClient.attachFileToPatrol(entry.patrolId, fileId, entry.checkpointVisitId)
        if (attachResult.isFailure) {
            throw attachResult.exceptionOrNull() ?: Exception("Failed to attach file")
        }

        emitProgress(entry, 90, "attaching")

        // Step 5: Poll for file processing status
        val pollResult = httpClient.pollFileStatus(fileId)
        if (pollResult.isFailure) {
            throw pollResult.exceptionOrNull() ?: Exception("File processing failed")
        }
        val fileUrl = pollResult.getOrThrow()

        // In report mode a successful upload leaves no COMPLETED entry behind. Callers must rely
        // on the onMediaUploadComplete event below, which still fires for both branches.
        if (completeOrRemove(entry, fileUrl)) {
            Log.d(
                    TAG,
                    "processUpload COMPLETE (report mode, removed): uploadId=${entry.uploadId}"
            )
        } else {
            Log.d(TAG, "processUpload COMPLETE: uploadId=${entry.uploadId}")
        }
        val totalTime = System.currentTimeMillis() - startTime
        Log.d(TAG, "processUpload totalTime=${totalTime}ms")

        eventEmitter(
                "onMediaUploadComplete",
                mapOf(
                        "uploadId" to entry.uploadId,
                        "fileId" to fileId,
                        "url" to fileUrl,
                        "patrolId" to entry.patrolId
                )
        )
    }

    /**
     * Marks a finished upload complete. If the entry's patrol is not the active one (report mode),
     * the entry is removed from the queue instead; returns true then.
     */
    private suspend fun completeOrRemove(entry: MediaUploadEntry, fileUrl: String?): Boolean {
        val isReportMode = entry.patrolId != mmkv.decodeString("active_patrol_id")
        if (isReportMode) {
            removeEntryInternal(entry.uploadId)
        } else {
            entry.status = MediaUploadStatus.COMPLETED
            entry.fileUrl = fileUrl
            entry.progress = 100
            updateEntry(entry)
        }
        return isReportMode
    }

    /**
     * Process upload from attach step (for entries that already have a fileId)
     * Only does: attach → poll → mark complete
     */
    private suspend fun processUploadFromAttach(
            entry: MediaUploadEntry,
            fileId: String,
            startTime: Long
    ) {
        // Skip steps 1-3 (already done), show attaching
        emitProgress(entry, 80, "processing")
        entry.status = MediaUploadStatus.ATTACHING
        updateEntry(entry)

        // Attach to patrol
        val attachResult =
                httpClient.attachFileToPatrol(entry.patrolId, fileId, entry.checkpointVisitId)
        if (attachResult.isFailure) {
            throw attachResult.exceptionOrNull() ?: Exception("Failed to attach file")
        }

        emitProgress(entry, 90, "attaching")

        // Poll for file processing status
        val pollResult = httpClient.pollFileStatus(fileId)
        if (pollResult.isFailure) {
            throw pollResult.exceptionOrNull() ?: Exception("File processing failed")
        }
        val fileUrl = pollResult.getOrThrow()

        completeOrRemove(entry, fileUrl)

        val totalTime = System.currentTimeMillis() - startTime
        Log.d(
                TAG,
                "processUploadFromAttach COMPLETE: uploadId=${entry.uploadId}, totalTime=${totalTime}ms"
        )

        eventEmitter(
                "onMediaUploadComplete",
                mapOf(
                        "uploadId" to entry.uploadId,
                        "fileId" to fileId,
                        "url" to fileUrl,
                        "patrolId" to entry.patrolId
                )
        )
    }

    /**
     * Remove a single entry from queue
     */
    private suspend fun removeEntryInternal(uploadId: String) {
        // Each queue change reloads, modifies and rewrites the whole JSON list under queueMutex. A
        // change made without the lock could be overwritten by a concurrent read-modify-write.
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            queue.removeAll { it.uploadId == uploadId }
            saveQueue(queue)
        }
    }

    // ============================================
    // Queue Persistence (Synchronized Access)
    // ============================================

    /**
     * Reset stuck in-progress uploads back to QUEUED status
     *
     * Runs at the start of each queue pass. Uploads with an in-progress status that were
     * last updated more than STUCK_UPLOAD_THRESHOLD_MS ago are treated as orphaned.
     * Uploads updated more recently are left alone.
     */
    private suspend fun resetStuckUploads() {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val now = System.currentTimeMillis()
            var resetCount = 0
            var skippedCount = 0

            for (i in queue.indices) {
                val entry = queue[i]
                // Reset any in-progress status back to QUEUED
                if (entry.isInProgress) {
                    val age = now - entry.updatedAt

                    // Only reset if entry is old enough to be considered stuck
                    if (age >= STUCK_UPLOAD_THRESHOLD_MS) {
                        Log.w(
                                TAG,
                                "Resetting stuck upload: ${entry.uploadId} (was ${entry.status}, age=${age / 1000.0}s)"
                        )
                        entry.status = MediaUploadStatus.QUEUED
                        entry.updatedAt = now
                        queue[i] = entry
                        resetCount++
                    } else {
                        Log.d(
                                TAG,
                                "Skipping recent upload: ${entry.uploadId} (status=${entry.status}, age=${age / 1000.0}s)"
                        )
                        skippedCount++
                    }
                }
            }

            // The queue is written back only when something changed. Entries in the skipped set
            // are left untouched.
            if (resetCount > 0) {
                saveQueue(queue)
                Log.d(TAG, "Reset $resetCount stuck uploads (skipped $skippedCount active)")
            }
        }
    }

    private fun saveQueue(queue: List<MediaUploadEntry>) {
        val json = gson.toJson(queue)
        mmkv.encode(MEDIA_QUEUE_KEY, json)
    }

    private suspend fun updateEntry(entry: MediaUploadEntry) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val index = queue.indexOfFirst { it.uploadId == entry.uploadId }
            if (index != -1) {
                // updatedAt is stamped on every save, which is what resetStuckUploads uses to tell
                // live work from orphaned work. An entry missing from the queue, for example one
                // cancelled or cleared mid-upload, is not re-added.
                entry.updatedAt = System.currentTimeMillis()
                queue[index] = entry
                saveQueue(queue)
            }
        }
    }

    /**
     * Cancel an in-queue upload if it hasn't started processing yet
     *
     * @param uploadId The upload ID to cancel
     * @return true if upload was cancelled (removed from queue), false if not found or already in progress
     */
    suspend fun cancelUpload(uploadId: String): Boolean {
        return queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val entry = queue.find { it.uploadId == uploadId }

            if (entry == null) {
                false
            } else if (entry.isInProgress) {
                false // Can't cancel uploads already in progress
            } else {
                queue.removeAll { it.uploadId == uploadId }
                saveQueue(queue)
                Log.d(TAG, "Cancelled upload: $uploadId")
                true
            }
        }
    }

    /**
     * Cancel an upload synchronously
     *
     * @param uploadId The upload ID to cancel
     * @return true if upload was cancelled, false otherwise
     */
    fun cancelUploadBlocking(uploadId: String): Boolean {
        // This blocks the calling thread until the mutex is free, which can include waiting behind
        // a queue save in progress.
        return runBlocking { cancelUpload(uploadId) }
    }

    // ============================================
    // Queue Management (Public API)
    // ============================================

    fun cleanup() {
        // After cancel the scope accepts no new coroutines, so retryUpload can no longer start
        // processing on this instance.
        scope.cancel()
    }

    fun clearAll() {
        // Cancelling the scope stops launched retry passes. A processQueue call running in a
        // caller's own coroutine is not part of this scope, so it could still write entries back
        // after the key is removed.
        scope.cancel()
        mmkv.remove(MEDIA_QUEUE_KEY)
        // Clean up temporary files
        fileUtils.clearTempFiles()
        Log.d(TAG, "Cleared all media upload data")
    }

    /**
     * Clear completed uploads from queue
     *
     * @return Number of uploads cleared
     */
    suspend fun clearCompleted(): Int {
        return queueMutex.withLock {
            val queue = getQueue()
            // Only COMPLETED entries are removed. The queue is rewritten even when nothing was
            // cleared.
            val remaining = queue.filter { it.status != MediaUploadStatus.COMPLETED }
            val clearedCount = queue.size - remaining.size
            saveQueue(remaining)
            Log.d(TAG, "Cleared $clearedCount completed uploads")
            clearedCount
        }
    }

    /**
     * Clear completed uploads from queue synchronously
     *
     * @return Number of uploads cleared
     */
    fun clearCompletedBlocking(): Int {
        return runBlocking { clearCompleted() }
    }

    /**
     * Clear all uploads for a specific patrol
     *
     * @param patrolId The patrol to clear uploads for
     * @return Number of uploads cleared
     */
    suspend fun clearPatrolUploads(patrolId: String): Int {
        return queueMutex.withLock {
            val queue = getQueue()
            val remaining = queue.filter { it.patrolId != patrolId }
            val clearedCount = queue.size - remaining.size
            saveQueue(remaining)
            Log.d(TAG, "Cleared $clearedCount uploads for patrol $patrolId")
            clearedCount
        }
    }

    /**
     * Clear uploads for a specific patrol synchronously
     *
     * @param patrolId The patrol ID to clear
     * @return Number of uploads cleared
     */
    fun clearPatrolUploadsBlocking(patrolId: String): Int {
        return runBlocking { clearPatrolUploads(patrolId) }
    }

    /**
     * Clear all uploads marked as PERMANENT
     *
     * @return Number of uploads cleared
     */
    suspend fun clearPermanentUploads(): Int {
        return queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val beforeSize = queue.size
            // Entries only get PERMANENT status through markAsPermanent; handleUploadFailure
            // removes permanent failures directly instead.
            queue.removeAll { it.status == MediaUploadStatus.PERMANENT }
            val clearedCount = beforeSize - queue.size
            if (clearedCount > 0) {
                saveQueue(queue)
                Log.d(TAG, "Cleared $clearedCount permanent uploads")
            }
            clearedCount
        }
    }

    /**
     * Get all uploads marked as PERMANENT
     *
     * @return List of permanent uploads
     */
    fun getPermanentUploads(): List<MediaUploadEntry> {
        return getQueue().filter { it.status == MediaUploadStatus.PERMANENT }
    }

    /**
     * Get all uploads in queue
     *
     * @return List of upload entries
     */
    fun getQueue(): List<MediaUploadEntry> {
        // getQueue takes no lock. Callers that modify the queue call it inside
        // queueMutex.withLock; getters outside the lock may see a state that is about to change.
        return try {
            // A missing key decodes as "[]". Unparseable JSON is logged and read as empty, and the
            // next save overwrites the stored queue with whatever list is saved.
            val json = mmkv.decodeString(MEDIA_QUEUE_KEY, "[]")
            gson.fromJson(json, Array<MediaUploadEntry>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read queue", e)
            emptyList()
        }
    }

    /**
     * Get upload status
     *
     * @param uploadId The upload ID to check
     * @return Upload entry or null if not found
     */
    fun getUploadStatus(uploadId: String): MediaUploadEntry? {
        return getQueue().find { it.uploadId == uploadId }
    }

    /**
     * Process the upload queue
     *
     * Processes uploads sequentially, uploads of the active patrol first.
     *
     * @param activePatrolId Current active patrol ID (null = no active patrol)
     */
    suspend fun processQueue(activePatrolId: String? = null) {
        // Only one queue pass runs at a time. A second caller returns at once instead of waiting,
        // so entries it would have handled are picked up by the running pass or by a later call.
        // The offline early return must clear the flag itself because it is outside the
        // try/finally.
        if (!isProcessing.compareAndSet(false, true)) return

        if (!isOnlineCheck.invoke()) {
            isProcessing.set(false)
            return
        }

        try {
            // Reset stuck uploads
            resetStuckUploads()

            // This list is a snapshot taken once per pass. Entries queued, cancelled or cleared
            // after this point are not seen until the next pass, and an entry removed meanwhile is
            // still processed from this copy.
            val queue = getQueue().filter { it.status == MediaUploadStatus.QUEUED }

            // Process one at a time
            // Foreground (current patrol) uploads first, then background
            val foreground = queue.filter { activePatrolId != null && it.patrolId == activePatrolId }
            val background = queue.filter { !(activePatrolId != null && it.patrolId == activePatrolId) }
            val sortedQueue = foreground + background

            for (entry in sortedQueue) {
                try {
                    // Entries run one after another. A failure in one is routed to
                    // handleUploadFailure and the loop continues with the next, so one bad file
                    // never stops the pass.
                    processUpload(entry)
                } catch (e: Exception) {
                    // Cancellation stops the pass; it is no failure of the upload.
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Upload failed: ${entry.uploadId}", e)
                    // A null exception message becomes "Unknown error". It matches neither the
                    // network nor the permanent checks, so it counts against MAX_RETRIES.
                    handleUploadFailure(entry, e.message ?: "Unknown error")
                }
            }
        } finally {
            isProcessing.set(false)
        }
    }

    /**
     * Queue a file for upload
     *
     * @param uri File URI (content:// or file://)
     * @param type Media type ("photo" for images, otherwise video)
     * @param patrolId Patrol ID
     * @param organizationId Organization ID for folder structure
     * @param groupId Group ID for folder structure
     * @param checkpointId Checkpoint ID
     * @param checkpointVisitId Checkpoint visit ID (UUID)
     * @param checkpointName Display name for the checkpoint
     * @return Upload ID if queued successfully
     */
    suspend fun queueUpload(
            uri: String,
            type: String,
            patrolId: String,
            organizationId: String,
            groupId: String,
            checkpointId: String,
            checkpointVisitId: String,
            checkpointName: String
    ): String? {
        return queueMutex.withLock {
            try {
                // Check limit (10 files per visit ID)
                val queue = getQueue()
                val countForVisit = queue.count { it.checkpointVisitId == checkpointVisitId }

                // The limit is at most 10 queue entries per checkpoint visit, counting every
                // status that is still stored. Completed entries keep counting until
                // clearCompleted or clearPatrolUploads removes them.
                if (countForVisit >= PatrolSyncConstants.MediaLimits.MAX_FILES_PER_CHECKPOINT) {
                    Log.w(
                            TAG,
                            "Media limit reached for checkpoint visit: $checkpointVisitId ($countForVisit files)"
                    )
                    return@withLock null
                }

                val uploadId = UUID.randomUUID().toString()
                // Only the exact string "photo" maps to JPEG; any other type value, including
                // unknown ones, is stored as MP4.
                val contentType =
                        if (type == "photo") "image/jpeg"
                        else "video/mp4"

                val entry =
                        MediaUploadEntry(
                                uploadId = uploadId,
                                uri = uri,
                                type = type,
                                patrolId = patrolId,
                                organizationId = organizationId,
                                groupId = groupId,
                                checkpointId = checkpointId,
                                checkpointVisitId = checkpointVisitId,
                                checkpointName = checkpointName,
                                contentType = contentType
                        )

                // Try to get file size from URI
                fileUtils.getFileSize(uri)?.let { size ->
                    entry.fileSize = size

                    // Check size limit based on media type
                    val maxSize = PatrolSyncConstants.MediaLimits.getMaxSizeForType(type)
                    if (size > maxSize) {
                        Log.e(TAG, "File too large: $size bytes (max: $maxSize for type: $type)")
                        return@withLock null
                    }
                }

                // The queue is re-read here instead of reusing the earlier snapshot. This is still
                // under the same lock, so both reads see the same data.
                val currentQueue = getQueue().toMutableList()
                currentQueue.add(entry)
                saveQueue(currentQueue)

                uploadId
            } catch (e: Exception) {
                Log.e(TAG, "Failed to queue upload: ${e.message}", e)
                null
            }
        }
    }

    /**
     * Queue a file for upload synchronously
     *
     * @return Upload ID if queued successfully, null otherwise
     */
    fun queueUploadBlocking(
            uri: String,
            type: String,
            patrolId: String,
            organizationId: String,
            groupId: String,
            checkpointId: String,
            checkpointVisitId: String,
            checkpointName: String
    ): String? {
        return runBlocking {
            queueUpload(
                    uri,
                    type,
                    patrolId,
                    organizationId,
                    groupId,
                    checkpointId,
                    checkpointVisitId,
                    checkpointName
            )
        }
    }

    /**
     * Remove a single permanent upload from queue
     *
     * @param uploadId The upload ID to remove
     * @return true if removed, false otherwise
     */
    suspend fun removePermanentUpload(uploadId: String): Boolean {
        return queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val removed =
                    queue.removeAll { it.uploadId == uploadId && it.status == MediaUploadStatus.PERMANENT }
            if (removed) {
                saveQueue(queue)
                Log.d(TAG, "Removed permanent upload $uploadId")
            }
            removed
        }
    }

    /**
     * Retry a failed upload by resetting it to QUEUED status
     *
     * @param uploadId The upload ID to retry
     * @return true if marked for retry, false if not found or not failed
     */
    suspend fun retryUpload(uploadId: String): Boolean {
        val shouldProcess =
                queueMutex.withLock {
                    val queue = getQueue().toMutableList()
                    val index = queue.indexOfFirst { it.uploadId == uploadId }

                    // Only FAILED entries qualify. The failure handler in this class sets QUEUED
                    // rather than FAILED, so FAILED entries come only from elsewhere.
                    if (index != -1 && queue[index].status == MediaUploadStatus.FAILED) {
                        val entry = queue[index]
                        entry.status = MediaUploadStatus.QUEUED
                        entry.error = null
                        entry.updatedAt = System.currentTimeMillis()
                        queue[index] = entry
                        saveQueue(queue)
                        Log.d(TAG, "Marked for retry: $uploadId")
                        true
                    } else {
                        false
                    }
                }

        // Trigger queue processing outside the lock.
        if (shouldProcess) {
            val activePatrolId = mmkv.decodeString("active_patrol_id")
            // If a pass is already running, this launch returns immediately through the
            // isProcessing guard, and the retried entry waits for the next pass.
            scope.launch { processQueue(activePatrolId) }
        }

        return shouldProcess
    }

    /**
     * Retry a failed upload synchronously
     *
     * @param uploadId The upload ID to retry
     * @return true if marked for retry, false if not found or not failed
     */
    fun retryUploadBlocking(uploadId: String): Boolean {
        return runBlocking { retryUpload(uploadId) }
    }
}
