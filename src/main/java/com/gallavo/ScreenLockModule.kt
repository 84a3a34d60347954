/*
 * Forwards Android screen lock changes to JavaScript and answers lock-state queries. initialize
 * registers one broadcast receiver that turns screen-off into a "screenLocked" event and
 * user-present into "screenUnlocked". invalidate unregisters it and clears the field, so a later
 * initialize can register again. isScreenLocked reads the keyguard state on demand.
 */
package com.gallavo

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class ScreenLockModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "ScreenLock"
  }

  private var receiver: BroadcastReceiver? = null

  override fun getName(): String = NAME

  override fun initialize() {
    super.initialize()
    // Guard keeps a repeated initialize from registering a second receiver, which would emit each
    // event twice.
    if (receiver != null) return

    val newReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
          Intent.ACTION_SCREEN_OFF -> emit("screenLocked")
          Intent.ACTION_USER_PRESENT -> emit("screenUnlocked")
        }
      }
    }

    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_USER_PRESENT)
    }
    reactContext.registerReceiver(newReceiver, filter)
    // Stored only after registration succeeds, so invalidate never tries to unregister a receiver
    // that was not registered.
    receiver = newReceiver
  }

  override fun invalidate() {
    receiver?.let {
      try {
        reactContext.unregisterReceiver(it)
      } catch (_: IllegalArgumentException) {
        // already unregistered
      }
    }
    receiver = null
    super.invalidate()
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required for NativeEventEmitter
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required for NativeEventEmitter
  }

  @ReactMethod
  fun isScreenLocked(promise: Promise) {
    val km = reactContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // Resolves false, rather than rejecting, when the keyguard service is unavailable.
    promise.resolve(km?.isKeyguardLocked ?: false)
  }

  private fun emit(eventName: String) {
    // Events arriving while no React instance is active are dropped instead of sent.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, Arguments.createMap())
  }
}
