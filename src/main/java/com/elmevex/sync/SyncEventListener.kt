package com.elmevex.sync

/**
 * Callbacks from a sync pass. A null patrolId means the pass covers all patrols.
 */
interface SyncEventListener {
    fun onSyncStart(patrolId: String?)
    fun onOperationSynced(opId: String, type: String, patrolId: String)
    fun onOperationFailed(opId: String, type: String, patrolId: String, error: String, isPermanent: Boolean)
    fun onSyncComplete(patrolId: String?, synced: Int, failed: Int)
}
