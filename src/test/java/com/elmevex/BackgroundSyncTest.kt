/*
 * Checks four things. Enabling background sync enqueues the unique work named
 * patrol_background_sync, and disabling it cancels that work. The worker syncs a visit queued
 * offline. The worker asks for a retry while the foreground sync lock has just been taken.
 */
package com.elmevex

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BackgroundSyncTest : ModuleTestBase() {
  private fun workState() =
    WorkManager.getInstance(app).getWorkInfosForUniqueWork("patrol_background_sync").get().single().state

  /**
   * Builds and runs the worker directly, outside WorkManager's scheduling and constraints.
   */
  private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

  @Test
  fun scheduledWorkerSyncsTheQueue() {
    module.enableBackgroundSync(true)
    assertEquals(WorkInfo.State.ENQUEUED, workState())
    goOffline()
    visit()

    assertEquals(ListenableWorker.Result.success(), runWorker())
    assertEquals(listOf("SYNCED"), statuses())
    module.enableBackgroundSync(false)
    assertEquals(WorkInfo.State.CANCELLED, workState())
  }

  @Test
  fun workerWaitsWhileTheForegroundLockIsFresh() {
    mmkv.encode("background_sync_enabled", true)
    appMmkv.encode("sync_lock_timestamp", System.currentTimeMillis())
    assertEquals(ListenableWorker.Result.retry(), runWorker())
  }
}
