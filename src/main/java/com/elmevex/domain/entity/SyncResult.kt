package com.elmevex.domain.entity

/**
 * Result of a sync operation.
 */
data class SyncResult(val success: Boolean, val synced: Int, val failed: Int)
