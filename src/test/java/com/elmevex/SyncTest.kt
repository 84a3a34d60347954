/*
 * Exercises syncing patrol p1's queued operations against the local backend. It covers a full
 * offline-then-sync round, dropping entries the backend rejects as incomplete or that fail for the
 * third time, and keeping an entry after a network failure without counting a retry. It also
 * covers refreshing an expired access token before retrying, and sending nothing when no token is
 * stored.
 */
package com.elmevex

import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : ModuleTestBase() {
  @Test
  fun syncPatrolSendsTheQueueRefreshesAndClosesOpenVisits() {
    // The flag is set only on the server, so finding it in patrol.p1.data shows the refresh after
    // sending stored the server's copy.
    backend.patrol("p1").add("schedule", JsonObject().apply { addProperty("isTimeTracking", true) })
    goOffline()
    visit(endedAt = null)
    issue()
    host.settle { module.addComment("p1", "v1", "Back door was open", it) }
    assertEquals(true, host.settle { module.checkConnectivity(it) })

    val result = host.settle { module.syncPatrol("p1", it) } as ReadableMap
    assertTrue(result.getBoolean("success"))
    // The visit, the issue, the comment, and the visit closed after the refresh.
    assertEquals(4.0, result.getDouble("synced"), 0.0)
    val stored = backend.patrol("p1")
    val visit = stored.getAsJsonArray("visits")[0].asJsonObject
    // Closed after the refresh, the visit that was started with no end now ends at its own start
    // time.
    assertEquals(visit.get("startedAt"), visit.get("endedAt"))
    assertEquals("Broken lock", stored.getAsJsonArray("issues")[0].asJsonObject.get("description").asString)
    assertEquals("Back door was open", stored.getAsJsonArray("comments")[0].asJsonObject.get("text").asString)
    assertTrue(mmkv.decodeString("patrol.p1.data")!!.contains("isTimeTracking"))
    assertEquals(0.0, module.getPatrolPendingCount("p1"), 0.0)
    assertNoConnectionHeld()
  }

  @Test
  fun unprocessableEntryIsDroppedWithItsPendingEntry() {
    // A blank name leaves a required field blank, which the backend answers with 422, so the entry
    // is dropped rather than marked FAILED.
    issue(name = " ")
    host.idleUntil { events("onOperationFailed").isNotEmpty() }
    assertTrue(events("onOperationFailed").single().getBoolean("dropped"))
    assertTrue(statuses().isEmpty())
    assertEquals("[]", mmkv.decodeString("patrol.p1.pendingEntries"))
  }

  @Test
  fun networkFailureKeepsTheOperationWithoutCountingARetry() {
    // With the server stopped, requests fail at the network level, not with a status, so the
    // operation stays queued with retryCount 0 and the module goes offline.
    backend.close()
    visit()
    host.idleUntil { statuses() == listOf("FAILED") }
    assertEquals(0, (queue.getQueue()[0]["retryCount"] as Number).toInt())
    assertFalse(module.isOnline())
  }

  @Test
  fun thirdBackendFailureDropsTheOperation() {
    goOffline()
    visit()
    // Starting from retryCount 2 makes the 500 below the third backend failure, which drops the
    // operation.
    queue.saveQueue(queue.getQueue().map { it + ("retryCount" to 2) })
    backend.outage = 500
    // The health check still passes during the outage, because the backend answers /v1/health
    // before it checks the outage.
    host.settle { module.checkConnectivity(it) }

    val result = host.settle { module.syncPatrol("p1", it) } as ReadableMap
    assertEquals(1.0, result.getDouble("failed"), 0.0)
    assertTrue(statuses().isEmpty())
    assertTrue(events("onOperationFailed").single().getBoolean("dropped"))
    assertNoConnectionHeld()
  }

  @Test
  fun expiredTokenIsRefreshedAndTheCallRetried() {
    // The backend accepts only its current access token, so the first call gets 401 and the module
    // must refresh before retrying.
    appMmkv.encode("auth.access_token", "expired")
    visit()
    host.idleUntil { statuses() == listOf("SYNCED") && !module.isSyncing() }
    assertNoConnectionHeld()
    // A successful refresh replaces both tokens on the backend, and both new ones must be written
    // back to the app's MMKV.
    assertNotEquals("refresh-1", backend.refreshToken)
    assertEquals(backend.accessToken, appMmkv.decodeString("auth.access_token"))
    assertEquals(backend.refreshToken, appMmkv.decodeString("auth.refresh_token"))
  }

  @Test
  fun withoutAnAuthTokenNothingIsSent() {
    // With no access token the call never reaches the backend, so it creates no patrol there.
    appMmkv.removeValueForKey("auth.access_token")
    visit()
    host.idleUntil { statuses() == listOf("FAILED") }
    assertEquals("No auth token", queue.getQueue()[0]["lastError"])
    assertTrue(backend.patrols.isEmpty())
  }
}
