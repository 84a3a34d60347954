/*
 * Drives GPS tracking with location fixes delivered by hand. The fused location client is mocked
 * so that each requestLocationUpdates call stores its callback, and fix() hands a Location to
 * every stored callback on the test thread. The tests cover buffering and flushing to the backend,
 * the foreground service's start and stop intents, keeping unsent points across an offline stop,
 * the permission check, and filtering by accuracy, age and buffer size.
 */
package com.elmevex

import android.Manifest
import android.content.Context
import android.location.Location
import android.os.Looper
import com.elmevex.gps.GpsTrackingService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** GPS tracking; location fixes come from a stand-in for the device's Google Play services. */
class GpsTrackingTest : ModuleTestBase() {
  private val callbacks = mutableListOf<LocationCallback>()
  private lateinit var locationServices: MockedStatic<LocationServices>

  @Before
  fun loadWithLocationServices() {
    val client = mock(FusedLocationProviderClient::class.java)
    // Argument 1 is the callback; keeping it is what lets fix() deliver locations later.
    `when`(client.requestLocationUpdates(any(LocationRequest::class.java), any(LocationCallback::class.java), any(Looper::class.java)))
      .thenAnswer { callbacks += it.getArgument<LocationCallback>(1); null }
    locationServices = mockStatic(LocationServices::class.java)
    locationServices.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(any(Context::class.java)) }
      .thenReturn(client)
    // The base class built its module before this static mock existed, so the module is rebuilt to
    // get the mocked client.
    module.invalidate()
    module = ElmeVexPackage().getModule("ElmeVex", host) as ElmeVexModule
    module.addListener("onGpsPoint")
  }

  @After
  fun closeLocationServices() = locationServices.close()

  private fun fix(latitude: Double, longitude: Double = 37.6, accuracy: Float = 5f, ageMs: Long = 0) {
    val location = Location("fused").apply {
      this.latitude = latitude
      this.longitude = longitude
      this.accuracy = accuracy
      // The fix's time is the wall clock minus ageMs, so an ageMs of 60_000 makes it a minute old.
      time = System.currentTimeMillis() - ageMs
    }
    callbacks.forEach { it.onLocationResult(LocationResult.create(listOf(location))) }
  }

  private fun startTracking(): Boolean {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return module.startGpsTracking("p1")
  }

  private fun track() = backend.patrol("p1").getAsJsonArray("gpsTracking")

  @Test
  fun trackingSendsBufferedPointsToTheBackend() {
    // Points an earlier run left for this patrol.
    mmkv.encode("patrol.p1.gpsBuffer", """{"patrolId":"p1","points":[{"coordinates":[37.5,55.5],"timestamp":1765533600000,"sequence":1}],"sequence":1}""")
    assertTrue(startTracking())
    assertTrue(module.isGpsTracking())
    val start = shadowOf(app).nextStartedService
    // The service runs with the exact intent the module started, so its extras and foreground call
    // match what a device would see.
    val service = Robolectric.buildService(GpsTrackingService::class.java, start).create().startCommand(0, 1)
    assertEquals("p1", start.getStringExtra("patrol_id"))
    assertEquals(1001, shadowOf(service.get()).lastForegroundNotificationId)

    fix(55.71)
    fix(55.72)
    assertEquals(3.0, module.getGpsBufferSize(), 0.0)
    module.flushGpsBufferNow()
    host.idleUntil { events("onGpsBatchSynced").isNotEmpty() }
    // Coordinates are stored as [longitude, latitude]: index 1 yields 55.5 from the seeded [37.5,
    // 55.5], then the two fixes' latitudes.
    assertEquals(listOf(55.5, 55.71, 55.72), track().map { it.asJsonObject["location"].asJsonObject["coordinates"].asJsonArray[1].asDouble })

    fix(55.73)
    module.stopGpsTracking()
    host.idleUntil { events("onGpsTrackingStopped").isNotEmpty() }
    // The point recorded just before stopping is sent by the stop, giving 3 flushed plus 1.
    assertEquals(4, track().size())
    assertFalse(module.isGpsTracking())
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertTrue(shadowOf(service.get()).isForegroundStopped)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertEquals(listOf("onGpsTrackingStarted", "onGpsPoint"), host.eventNames().filter { it.startsWith("onGps") }.distinct().take(2))
    assertNoConnectionHeld()
  }

  @Test
  fun pointsArrivingDuringAFlushAreNotSentTwice() {
    startTracking()
    repeat(55) { fix(55.0 + it * 0.001) }
    host.idleUntil { events("onGpsBatchSynced").isNotEmpty() }
    // Gives any duplicate send time to reach the backend before counting.
    Thread.sleep(300)
    // Of 55 fixes, 50 reached the backend and the other 5 are still buffered.
    assertEquals(50, track().size())
    assertEquals(5.0, module.getGpsBufferSize(), 0.0)
  }

  @Test
  fun stoppingOfflineKeepsUnsentPointsForTheNextStart() {
    startTracking()
    goOffline()
    fix(55.71)
    fix(55.72)
    module.stopGpsTracking()
    // Waits until the buffer holding the last point is written to MMKV, because the next start
    // reads it from there.
    host.idleUntil { events("onGpsTrackingStopped").isNotEmpty() && mmkv.decodeString("patrol.p1.gpsBuffer")?.contains("55.72") == true }
    assertTrue(startTracking())
    assertEquals(2.0, module.getGpsBufferSize(), 0.0)
  }

  @Test
  fun trackingIsRefusedWithoutLocationPermission() {
    assertFalse(module.startGpsTracking("p1"))
    assertEquals("Missing foreground location permission", events("onGpsTrackingError").single().getString("error"))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun inaccurateAndStaleFixesAreRefusedAndTheBufferIsCapped() {
    startTracking()
    goOffline()
    // Offline, nothing is flushed, so the buffer size counts accepted fixes only.
    fix(55.0, accuracy = 150f)
    fix(55.0, ageMs = 60_000)
    assertEquals(0.0, module.getGpsBufferSize(), 0.0)
    repeat(501) { fix(55.0 + it * 0.001) }
    // 501 accepted fixes leave 500 in the buffer.
    assertEquals(500.0, module.getGpsBufferSize(), 0.0)
  }
}
