/*
 * Loads ScreenLockModule through ScreenLockPackage and checks three things: it reports a locked
 * keyguard, it turns screen-off and user-present broadcasts into screenLocked and screenUnlocked
 * events in that order, and it emits nothing after invalidate.
 */
package com.gallavo

import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import com.elmevex.example.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenLockTest {
  @Test
  fun packageLoadsTheModuleThatReportsTheLockScreen() {
    val app = RuntimeEnvironment.getApplication()
    val host = ReactHost(app)
    val module = ScreenLockPackage().getModule("ScreenLock", host) as ScreenLockModule
    module.initialize()

    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    assertEquals(true, host.settle { module.isScreenLocked(it) })

    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
    // Robolectric delivers sent broadcasts on the main looper, so it must be idled before the
    // events are read.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("screenLocked", "screenUnlocked"), host.eventNames())

    module.invalidate()
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    shadowOf(Looper.getMainLooper()).idle()
    // Still two events: the screen-off broadcast sent after invalidate adds none.
    assertEquals(2, host.events.size)
  }
}
