/*
 * Checks both ways the module syncs after being offline: a network becoming available retries
 * FAILED operations, and the host resuming with an active patrol syncs the queue.
 */
package com.elmevex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowNetwork

class ConnectivityTest : ModuleTestBase() {
  @Test
  fun recoveryRetriesFailedOperationsAndSyncs() {
    module.startPatrolMode("p1")
    goOffline()
    visit()
    // Marks every queued operation FAILED, so only the retry on recovery can bring it to SYNCED.
    queue.saveQueue(queue.getQueue().map { it + ("status" to "FAILED") })

    connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
    host.idleUntil { statuses() == listOf("SYNCED") }
    assertTrue(module.isOnline())
    // One event for each transition: offline, then online again.
    assertEquals(listOf(false, true), events("onConnectivityChange").map { it.getBoolean("isOnline") })
    assertEquals(1, backend.patrol("p1").getAsJsonArray("visits").size())
  }

  @Test
  fun resumingWithAnActivePatrolSyncsTheQueue() {
    module.startPatrolMode("p1")
    goOffline()
    visit()
    host.settle { module.checkConnectivity(it) }

    // The activity was destroyed and is opened again in the same React context.
    host.onHostDestroy()
    host.onHostResume(null)
    host.idleUntil { statuses() == listOf("SYNCED") }
  }
}
