package com.elmevex.sync

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File

/**
 * Utilities for handling media files, particularly content:// URI resolution and cleanup.
 *
 * Handles both local file:// URIs and content:// URIs (from MediaStore).
 */
class MediaFileUtils(
    private val context: Context,
    private val contentResolver: ContentResolver
) {
    companion object {
        private const val TAG = "ElmeVex"
        private const val TEMP_FILE_PREFIX = "temp_upload_"
        private const val TEMP_FILE_SUFFIX = ".tmp"
    }

    /**
     * Resolve a media URI to a File object.
     *
     * For file:// URIs, returns a File pointing to the local path.
     * For content:// URIs, copies content to a temporary cache file and returns that.
     *
     * @param uri The media URI string (file:// or content://)
     * @return A File object, or null if conversion failed
     */
    fun getFileFromUri(uri: String): File? {
        try {
            val parsedUri = Uri.parse(uri)
            return when (parsedUri.scheme) {
                "file" -> File(parsedUri.path!!)

                "content" -> {
                    // Copy content:// to temporary cache file
                    val hash = uri.hashCode().toString()
                    // The cache name comes only from the URI string's hashCode, so the same URI
                    // always maps to the same file and deleteLocalFile can rebuild the name
                    // without any stored state.
                    val tempFile = File(context.cacheDir, "$TEMP_FILE_PREFIX$hash$TEMP_FILE_SUFFIX")

                    // An existing file is returned as-is, without checking whether the source
                    // content has changed since it was copied.
                    if (tempFile.exists()) {
                        return tempFile // Already cached
                    }

                    // A null stream from the resolver returns null instead of leaving an empty
                    // file in the cache.
                    // A copy that fails partway is deleted, so it is never taken for a cached one.
                    try {
                        contentResolver.openInputStream(parsedUri)?.use { input ->
                            tempFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        } ?: return null
                    } catch (e: Exception) {
                        tempFile.delete()
                        throw e
                    }

                    tempFile
                }

                else -> null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get file", e)
            return null
        }
    }

    /**
     * Delete a local file after successful upload.
     *
     * For content:// URIs, deletes the temporary cache file rather than the original.
     * For file:// URIs, deletes the local file.
     */
    fun deleteLocalFile(uri: String) {
        try {
            val parsedUri = Uri.parse(uri)
            when (parsedUri.scheme) {
                "file" -> {
                    val file = File(parsedUri.path!!)
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(TAG, "Deleted local file after upload: ${file.name}")
                        }
                    }
                }

                "content" -> {
                    // Delete temp cache file rather than original content:// URI
                    val hash = uri.hashCode().toString()
                    // This must match the naming in getFileFromUri exactly, otherwise the copy
                    // made there is never found and stays in the cache.
                    val tempFile = File(context.cacheDir, "$TEMP_FILE_PREFIX$hash$TEMP_FILE_SUFFIX")
                    if (tempFile.exists()) {
                        if (tempFile.delete()) {
                            Log.d(TAG, "Deleted temp file after upload: ${tempFile.name}")
                        } else {
                            Log.w(TAG, "Failed to delete temp file: ${tempFile.name}")
                        }
                    } else {
                        Log.d(TAG, "Temp file already deleted or doesn't exist: ${tempFile.name}")
                    }
                }

                else -> Log.w(TAG, "Unknown URI scheme, cannot delete: $uri")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete local file: $uri", e)
        }
    }

    /**
     * Get the size of a file in bytes.
     *
     * Handles both file:// and content:// URIs.
     */
    fun getFileSize(uri: String): Long? {
        return try {
            val parsedUri = Uri.parse(uri)
            when (parsedUri.scheme) {
                "file" -> File(parsedUri.path!!).length()
                "content" -> {
                    // The length comes from the asset descriptor without reading the data, and it
                    // can be negative when the provider cannot report a size.
                    contentResolver.openAssetFileDescriptor(parsedUri, "r")?.use { afd ->
                        afd.length
                    }
                }

                else -> null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get file size", e)
            null
        }
    }

    /**
     * Check if a file exists and is readable.
     *
     * Handles both file:// and content:// URIs.
     */
    fun fileExists(uri: String): Boolean {
        return try {
            val parsedUri = Uri.parse(uri)
            when (parsedUri.scheme) {
                "file" -> File(parsedUri.path!!).exists()
                "content" -> {
                    // Opening and closing a stream is the readability test here; a null stream or
                    // a thrown exception both count as missing.
                    contentResolver.openInputStream(parsedUri)?.use {
                        true
                    } ?: false
                }

                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Log file accessibility diagnostics to logcat.
     *
     * Useful for debugging why a file can't be uploaded.
     *
     * @param uri The URI to diagnose
     * @param prefix Prefix for the log message
     */
    fun logFileDiagnostics(uri: String, prefix: String) {
        val parsedUri = Uri.parse(uri)

        when (parsedUri.scheme) {
            "file" -> {
                val file = File(parsedUri.path!!)
                if (file.exists()) {
                    Log.e(TAG, "$prefix: file exists, size=${file.length()}")
                } else {
                    Log.e(TAG, "$prefix: FILE DOES NOT EXIST!")
                }
            }

            "content" -> {
                try {
                    contentResolver.openInputStream(parsedUri)?.use {
                        Log.e(TAG, "$prefix: content:// URI is accessible")
                    } ?: Log.e(TAG, "$prefix: content:// URI returns null stream!")
                } catch (e: Exception) {
                    Log.e(TAG, "$prefix: content:// URI INACCESSIBLE: ${e.message}")
                }
            }

            else -> Log.e(TAG, "$prefix: unknown URI scheme: ${parsedUri.scheme}")
        }
    }

    /**
     * Clear temporary cache files.
     *
     * Call periodically to free up disk space from uploaded files.
     */
    fun clearTempFiles() {
        try {
            // A null listing returns early, so an unreadable cache directory is not an error;
            // every file with the prefix is deleted, including copies still waiting for upload.
            val tempFiles = context.cacheDir.listFiles()?.filter { file ->
                file.name.startsWith(TEMP_FILE_PREFIX)
            } ?: return

            for (file in tempFiles) {
                if (file.delete()) {
                    Log.d(TAG, "Deleted temp file: ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear temp files", e)
        }
    }
}
