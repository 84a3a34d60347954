package com.elmevex.sync

/**
 * Callbacks from a sync pass. A null patrolId means the pass covers all patrols.
 */
interface SyncEventListener {
    fun onSyncStart(patrolId: String?)
    fun onOperationSynced(operationId: String, type: String, patrolId: String)
    fun onOperationFailed(operationId: String, type: String, patrolId: String, error: String, dropped: Boolean)
    /**
     * synced and failed are counts for this pass. A null patrolId means all patrols.
     */
    fun onSyncComplete(patrolId: String?, synced: Int, failed: Int)
}
