package com.elmevex

import org.robolectric.RuntimeEnvironment
import com.elmevex.di.ServiceLocator
import com.elmevex.example.ReactHost
import com.facebook.react.bridge.ReadableMap
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElmeVexModuleTest {
  private lateinit var host: ReactHost
  private lateinit var module: ElmeVexModule

  @Before
  fun setUp() {
    host = ReactHost(RuntimeEnvironment.getApplication())
    module = ElmeVexPackage().getModule("ElmeVex", host) as ElmeVexModule
  }

  @After
  fun tearDown() {
    module.invalidate()
    ServiceLocator.reset()
  }

  @Test
  fun visitCheckpointQueuesTheEntry() {
    val result = host.settle { module.visitCheckpoint("p1", "v1", "c1", "2026-12-12T10:00:00.000Z", null, it) } as ReadableMap
    assertTrue(result.getBoolean("success"))
    assertNotNull(result.getString("entryId"))
    val stats = module.getQueueStats()
    assertEquals(1, stats.getInt("pending") + stats.getInt("failed") + stats.getInt("syncing"))
  }
}
