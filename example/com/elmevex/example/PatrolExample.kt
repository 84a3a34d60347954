/*
 * Runs one offline patrol end to end. It writes the backend's URL and tokens into MMKV the way the
 * JS app does, loads the module through its package, cuts the network, and records a checkpoint
 * visit and an issue. It then checks connectivity, syncs the patrol and prints what the backend
 * stored. Each promise call is settled by running the host's main looper, so every printed value
 * is what JS would receive.
 */
package com.elmevex.example

import android.net.ConnectivityManager
import backend.PatrolBackend
import com.elmevex.ElmeVexModule
import com.elmevex.ElmeVexPackage
import com.tencent.mmkv.MMKV
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The start: React Native's part around the ElmeVex module, against the backend stand-in. A patrol
 * records a checkpoint visit and an issue while the device is offline, then syncs them.
 *
 *   mvn -B -q test -Dtest=PatrolExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class PatrolExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // use closes the backend when the block ends, after the module has already been invalidated
    // inside it.
    PatrolBackend(accessToken = "access-1", refreshToken = "refresh-1").use { backend ->
      WorkManagerTestInitHelper.initializeTestWorkManager(app)
      // What the JS app writes before native sync starts.
      MMKV.initialize(app)
      MMKV.defaultMMKV().apply {
        encode("network.url", backend.url)
        encode("auth.access_token", backend.accessToken)
        encode("auth.refresh_token", backend.refreshToken)
      }

      val host = ReactHost(app) { name, data -> println("event   $name $data") }
      val module = ElmeVexPackage().getModule("ElmeVex", host) as ElmeVexModule
      // The module's events reach JS only while a listener is registered, as EventsTest shows.
      module.addListener("onSyncComplete")
      module.startPatrolMode("patrol-1")

      println("-- the device loses its network")
      val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
      connectivity.clearAllNetworks()
      // The registered network callbacks are told of the loss directly, so the module reacts as it
      // would on a device losing its last network.
      connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }

      println("visitCheckpoint -> " + host.settle {
        module.visitCheckpoint("patrol-1", "visit-1", "checkpoint-1", "2026-12-12T10:00:00.000Z", "2026-12-12T10:04:00.000Z", it)
      })
      println("addIssue        -> " + host.settle {
        module.addIssue("patrol-1", "visit-1", "checkpoint-1", "Gate 3", "Broken lock", "The lock is forced", "Reported to the guard", it)
      })
      println("getQueueStats   -> " + module.getQueueStats())

      println("-- the network is back")
      println("checkConnectivity -> " + host.settle { module.checkConnectivity(it) })
      println("syncPatrol      -> " + host.settle { module.syncPatrol("patrol-1", it) })
      println("getQueueStats   -> " + module.getQueueStats())
      println("backend stored  -> " + backend.patrols["patrol-1"])

      module.stopPatrolMode()
      // Stops the module's work while the backend is still open; use closes the backend only after
      // this.
      module.invalidate()
    }
  }
}
