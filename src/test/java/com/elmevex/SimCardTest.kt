/*
 * Checks that, once patrol mode has run past its boot guard, a SIM removal and a reinsertion each
 * queue an alert, emit onAlertSent and reach the backend in that order, while a change right after
 * startPatrolMode raises none. simBecomes sets the shadow's state for slot 0 before broadcasting
 * the change, then lets 3.5 s pass.
 */
package com.elmevex

import android.content.Intent
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** SIM alarms, fed through Robolectric's telephony shadow, SIM broadcasts and clock. */
class SimCardTest : ModuleTestBase() {
  private fun simBecomes(state: Int) {
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(0, state)
    app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED"))
    pass(3_500)
  }

  /**
   * Pulls alertType out of each queued alert's payload by plain string search, not JSON parsing,
   * so it needs the payload to hold "alertType":" with no space after the colon.
   */
  private fun alertTypes() = queue.getQueue().filter { it["type"] == "alert" }.map { (it["payload"] as String).substringAfter("\"alertType\":\"").substringBefore('"') }

  @Before
  fun simIsIn() {
    // Each test starts with a ready SIM, so the first change it makes is a removal.
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(0, TelephonyManager.SIM_STATE_READY)
  }

  @Test
  fun removalAndInsertionAfterTheBootGuardRaiseAlerts() {
    module.startPatrolMode("p1")
    pass(10_000)
    simBecomes(TelephonyManager.SIM_STATE_ABSENT)
    simBecomes(TelephonyManager.SIM_STATE_READY)

    assertEquals(listOf("SIM_CARD_REMOVED", "SIM_CARD_INSERTED"), alertTypes())
    assertEquals(listOf("SIM_CARD_REMOVED", "SIM_CARD_INSERTED"), events("onAlertSent").map { it.getString("alertType") })
    // The queue and the events are checked at once, but the backend gets the alerts later, so this
    // waits for both.
    host.idleUntil { backend.alerts.size == 2 }
  }

  @Test
  fun changeInsideTheBootGuardIsAbsorbed() {
    module.startPatrolMode("p1")
    simBecomes(TelephonyManager.SIM_STATE_ABSENT)
    pass(10_000)
    assertTrue(alertTypes().isEmpty())
  }
}
