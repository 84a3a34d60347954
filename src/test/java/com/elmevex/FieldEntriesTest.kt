/*
 * Checks that each kind of field entry recorded offline resolves with success and an entry id, is
 * written under the patrol's MMKV keys and is queued as one operation. Also checks that clearing
 * one patrol, or all data, removes its keys, queued operations and media uploads.
 */
package com.elmevex

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FieldEntriesTest : ModuleTestBase() {
  @Test
  fun entriesAreStoredLocallyAndQueued() {
    goOffline()
    val visit = visit()
    val issue = issue()
    val work = host.settle { module.addWork("p1", "v1", "c1", "Gate", "Oiled hinge", "desc", "", it) } as ReadableMap
    val sensor = host.settle { module.addSensor("p1", "v1", "c1", "Gate", "s1", "Thermo", 21.5, "C", "", it) } as ReadableMap
    val comment = host.settle { module.addComment("p1", "v1", "All quiet", it) } as ReadableMap

    listOf(visit, issue, work, sensor, comment).forEach {
      assertTrue(it.getBoolean("success"))
      assertNotNull(it.getString("entryId"))
    }
    // The visit goes under visits. Issues and works share pendingEntries, and sensor readings have
    // their own pendingSensors key.
    assertTrue(mmkv.decodeString("patrol.p1.visits")!!.contains("\"v1\""))
    val entries = mmkv.decodeString("patrol.p1.pendingEntries")!!
    assertTrue(entries.contains(issue.getString("entryId")!!) && entries.contains(work.getString("entryId")!!))
    assertTrue(mmkv.decodeString("patrol.p1.pendingSensors")!!.contains(sensor.getString("entryId")!!))
    // Five entries give five pending operations for p1.
    assertEquals(5.0, module.getPatrolPendingCount("p1"), 0.0)
    assertEquals(
      listOf("checkpoint_scan", "add_issue", "add_work", "add_sensor", "add_comment"),
      events("onOperationQueued").map { it.getString("type") },
    )
  }

  @Test
  fun clearingRemovesThePatrolsKeysOperationsAndUploads() {
    goOffline()
    visit()
    issue()
    // p2's operation is the one that must survive clearing p1.
    visit(patrolId = "p2")
    module.queueMediaUpload("file:///photo.jpg", "photo", "p1", "org", "grp", "c1", "v1", "Gate")

    module.clearPatrol("p1")
    assertTrue(mmkv.allKeys().none { it.startsWith("patrol.p1.") })
    assertEquals(listOf("p2"), queue.getQueue().map { it["patrolId"] })
    // The media upload queued for p1 is removed with the patrol.
    assertEquals("[]", module.getMediaQueue())

    module.clearAllData()
    assertTrue(queue.getQueue().isEmpty())
    assertTrue(mmkv.allKeys().none { it.startsWith("patrol.") })
  }
}
