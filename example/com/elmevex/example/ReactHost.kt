package com.elmevex.example

import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

/**
 * React Native's part, played under Robolectric: the context that hands the module's events to
 * "JS", and promises settled the way JS awaits them.
 */
class ReactHost(app: Application, private val onEvent: (String, Any?) -> Unit = { _, _ -> }) : BridgeReactContext(app) {
  /** Every event that reached JS, in order. */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  // Every JS module the context asks for is this one emitter. It records each event and then
  // passes it to onEvent.
  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events += eventName to data
      onEvent(eventName, data)
    }
  }

  // The unchecked cast holds only for interfaces that emit() can serve. Any other interface fails
  // with a ClassCastException where it is used.
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

  /** JS is running for as long as this host lives. */
  override fun hasActiveReactInstance(): Boolean = true

  // The event names in arrival order, with payloads dropped.
  fun eventNames(): List<String> = events.map { it.first }

  /** Calls a promise-taking method and runs the main looper until JS would see the result. */
  fun settle(timeoutMs: Long = 30_000, call: (Promise) -> Unit): Any? {
    // Resolve and reject both end the wait. Each keeps its first argument, so a rejection comes
    // back as the return value.
    var settled = false
    var value: Any? = null
    call(PromiseImpl({ args -> value = args.firstOrNull(); settled = true }, { args -> value = args.firstOrNull(); settled = true }))
    // Throws IllegalStateException if the promise has not settled within timeoutMs.
    idleUntil(timeoutMs) { settled }
    return value
  }

  /** Runs the main looper until [done] holds. */
  fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    // The deadline uses real time. idle() runs only tasks already due, and the sleep gives
    // background threads time to post their results.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "timed out waiting" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }
}

/**
 * React Native's native maps can't load on the JVM: Arguments hands out JavaOnlyMap instead, on
 * every thread.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
