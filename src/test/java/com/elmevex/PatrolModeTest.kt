/*
 * Feeds accelerometer samples along z through Robolectric's sensor manager and advances the main
 * looper's clock between them, so the shake and fall detectors see timed motion. The shake package
 * is instrumented so that its time reads follow that clock. The tests check that patrol mode
 * survives a module reload, that three timely shakes queue and send an ALARM, that slow or too few
 * shakes raise nothing, that a shake with no patrol queues nothing, and that a bounded fall,
 * impact and rest raise VANDALISM, with a cool-down.
 */
package com.elmevex

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** Patrol mode and its alarms, fed through Robolectric's accelerometer and clock. */
@Config(instrumentedPackages = ["com.elmevex.shake"])
class PatrolModeTest : ModuleTestBase() {
  private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

  private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

  @Before
  fun addAccelerometer() {
    // Without an accelerometer, shake monitoring doesn't start.
    sensors.addSensor(accelerometer)
  }

  private fun accel(z: Float, times: Int = 1) = repeat(times) {
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).build())
  }

  /** Shakes the phone [count] times, [intervalMs] apart, after it has rested. */
  private fun shake(count: Int, intervalMs: Long = 300) {
    // Thirty resting samples let the gravity filter, which starts at zero, settle on gravity, so
    // that rest reads as near-zero motion.
    accel(SensorManager.GRAVITY_EARTH, 30)
    repeat(count) {
      // One spike followed by five rest samples makes one shake: a rise and a fall back, timed at
      // the rise.
      accel(50f)
      accel(SensorManager.GRAVITY_EARTH, 5)
      pass(intervalMs)
    }
  }

  private fun alerts() = queue.getQueue().filter { it["type"] == "alert" }.map { it["payload"] as String }

  @Test
  fun patrolModeIsStoredAndRestoredWithTheModule() {
    module.startPatrolMode("p1")
    assertEquals("p1", module.getActivePatrolId())
    assertTrue(module.isShakeDetectionActive())

    module.invalidate()
    module = ElmeVexPackage().getModule("ElmeVex", host) as ElmeVexModule
    assertEquals("p1", module.getActivePatrolId())

    module.startPatrolMode("p1")
    module.stopPatrolMode()
    assertNull(module.getActivePatrolId())
    assertFalse(module.isShakeDetectionActive())
  }

  @Test
  fun threeShakesRaiseTheAlarm() {
    backend.patrol("p1").add("schedule", JsonObject().apply { addProperty("isTimeTracking", true) })
    module.startPatrolMode("p1")
    visit(endedAt = null)
    // Waits for the visit to sync first, so the alarm's sync is the only one left to watch.
    host.idleUntil { statuses() == listOf("SYNCED") && !module.isSyncing() }
    shake(3)
    assertTrue(alerts().single().contains("\"alertType\":\"ALARM\""))
    assertEquals(listOf("onShakeDetected", "onAlertSent"), host.eventNames().filter { it.startsWith("onShake") || it.startsWith("onAlert") })
    host.idleUntil { backend.alerts.isNotEmpty() && !module.isSyncing() }
    assertEquals("ALARM", backend.alerts.single().get("type").asString)
    assertEquals("p1", backend.alerts.single().get("patrolId").asString)
    // The alarm's sync sends the queue only: the visit in progress stays open.
    assertFalse(backend.patrol("p1").getAsJsonArray("visits")[0].asJsonObject.has("endedAt"))
  }

  @Test
  fun slowOrTooFewShakesRaiseNothing() {
    module.startPatrolMode("p1")
    shake(2)
    pass(1000)
    // 800 ms between shakes is past the 700 ms limit, and the gap after the first two shakes is
    // over a second, so every series restarts before it reaches three.
    shake(3, intervalMs = 800)
    assertTrue(alerts().isEmpty())
    assertTrue(events("onShakeDetected").isEmpty())
  }

  @Test
  fun shakeWithoutAPatrolQueuesNothing() {
    module.startShakeDetection()
    shake(3)
    // The shake is reported, but with no active patrol no alert is sent or queued.
    assertEquals(1, events("onShakeDetected").size)
    assertTrue(events("onAlertSent").isEmpty())
    assertTrue(alerts().isEmpty())
  }

  /** Free fall for [fallMs], an impact, then rest for [restMs]. */
  private fun drop(fallMs: Long = 300, restMs: Long = 600) {
    accel(SensorManager.GRAVITY_EARTH)
    // A sample near zero starts the free fall; the 80 sample is the impact, and the final gravity
    // sample closes the rest.
    accel(1f)
    pass(fallMs)
    accel(1f)
    accel(SensorManager.GRAVITY_EARTH)
    accel(80f)
    accel(SensorManager.GRAVITY_EARTH)
    pass(restMs)
    accel(SensorManager.GRAVITY_EARTH)
    // Runs whatever the detector posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun fallImpactAndRestRaiseVandalism() {
    module.startPatrolMode("p1")
    pass(30_000) // The detector's clock is the wall clock, which Robolectric starts near zero.
    drop()
    assertTrue(alerts().single().contains("\"alertType\":\"VANDALISM\""))
    assertEquals("VANDALISM", events("onAlertSent").single().getString("alertType"))
    host.idleUntil { backend.alerts.isNotEmpty() }
    assertEquals("VANDALISM", backend.alerts.single().get("type").asString)
  }

  @Test
  fun vandalismNeedsABoundedFallAndRestAndCoolsDown() {
    module.startPatrolMode("p1")
    pass(30_000)
    // An 800 ms fall is too long and a 100 ms rest too short, so neither drop alerts.
    drop(fallMs = 800)
    drop(restMs = 100)
    assertTrue(alerts().isEmpty())

    drop()
    // This second drop falls within the cool-down after the first one.
    drop()
    assertEquals(1, alerts().size)
    // Thirty seconds later the cool-down is over, and a drop alerts again.
    pass(30_000)
    drop()
    assertEquals(2, alerts().size)
  }
}
