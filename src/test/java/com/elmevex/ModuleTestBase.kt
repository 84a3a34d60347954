/*
 * Loads a fresh module for each test the way React Native does, after writing the backend's URL
 * and tokens into the default MMKV instance as the JS app does. Each test drives the module
 * through the host and reads results from the backend, from the module's own MMKV instance and
 * from the events that reached JS. Helpers take the device offline, advance the main looper's
 * clock, record a visit or an issue, and check that no HTTP connection was left in use.
 */
package com.elmevex

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import backend.PatrolBackend
import com.elmevex.di.ServiceLocator
import com.elmevex.example.ReactHost
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.QueueStorage
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** The module loaded as React Native loads it, with the JS app's settings, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTestBase {
  protected val app: Application get() = RuntimeEnvironment.getApplication()
  protected lateinit var backend: PatrolBackend
  protected lateinit var host: ReactHost
  protected lateinit var module: ElmeVexModule
  protected val appMmkv: MMKV get() = MMKV.defaultMMKV()
  /**
   * The module's own store, kept apart from the app's default instance.
   */
  protected val mmkv: MMKV get() = MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE)
  /**
   * Creates a new QueueStorage on each access, so it reads the queue as currently stored.
   */
  protected val queue get() = QueueStorage(mmkv, Gson())

  @Before
  fun startHost() {
    // Taken before this test makes any request, so the later check compares against connections
    // left by earlier tests only.
    connectionsHeldBefore = connectionsHeld()
    backend = PatrolBackend(accessToken = "access-1", refreshToken = "refresh-1")
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    MMKV.initialize(app)
    appMmkv.encode("network.url", backend.url)
    appMmkv.encode("auth.access_token", backend.accessToken)
    appMmkv.encode("auth.refresh_token", backend.refreshToken)
    host = ReactHost(app)
    module = ElmeVexPackage().getModule("ElmeVex", host) as ElmeVexModule
    // Events reach JS only while a listener is registered, so one is added here.
    module.addListener("onSyncComplete")
  }

  @After
  fun stopHost() {
    module.invalidate()
    // Resets ServiceLocator so the next test's module doesn't reuse what this one set up.
    ServiceLocator.reset()
    backend.close()
  }

  protected val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

  /** The device loses its last network. */
  protected fun goOffline() {
    connectivity.clearAllNetworks()
    connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
  }

  /** Lets [ms] of the main looper's clock pass. */
  protected fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * A null endedAt leaves the visit open.
   */
  protected fun visit(patrolId: String = "p1", visitId: String = "v1", endedAt: String? = "2026-12-12T10:05:00.000Z") =
    host.settle { module.visitCheckpoint(patrolId, visitId, "c1", "2026-12-12T10:00:00.000Z", endedAt, it) } as ReadableMap

  protected fun issue(name: String = "Broken lock") =
    host.settle { module.addIssue("p1", "v1", "c1", "Gate", name, "forced", "note", it) } as ReadableMap

  /**
   * Pool connections that aren't idle are the ones still in use.
   */
  private fun connectionsHeld() = PatrolHttpClient.sharedClient.connectionPool.run { connectionCount() - idleConnectionCount() }
  private var connectionsHeldBefore = 0

  /** Every response this test's calls got was closed: their connections are back in the pool. */
  protected fun assertNoConnectionHeld() = assertTrue("a response was left open", connectionsHeld() <= connectionsHeldBefore)

  protected fun statuses() = queue.getQueue().map { it["status"] }

  protected fun events(name: String) = host.events.filter { it.first == name }.map { it.second as ReadableMap }
}
