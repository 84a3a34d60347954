package com.elmevex

import org.junit.Assert.assertTrue
import org.junit.Test

class EventsTest : ModuleTestBase() {
  @Test
  fun eventsReachJsOnlyWhileListening() {
    // More removals than listeners leave none, not a negative count.
    module.removeListeners(5.0)
    goOffline()
    visit()
    assertTrue(host.events.isEmpty())

    // A single listener is enough once the count has been clamped at zero.
    module.addListener("onOperationQueued")
    visit(visitId = "v2")
    assertTrue(host.eventNames().contains("onOperationQueued"))
  }
}
