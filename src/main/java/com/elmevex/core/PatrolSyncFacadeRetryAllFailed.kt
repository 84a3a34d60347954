package com.elmevex.core

suspend fun PatrolSyncFacade.retryAllFailed(patrolId: String?) {
    // A specific patrol is synced alone; null means every patrol is synced.
    if (patrolId != null) {
        syncPatrolInternal(patrolId)
    } else {
        syncAll()
    }
}
