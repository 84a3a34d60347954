/*
 * Bridges React Native calls to a PatrolSyncFacade, which is built in init from two MMKV stores
 * and two callbacks that emit events to JS. The compound write operations run on a background
 * coroutine scope. They resolve their promise on the main thread with a map holding success and,
 * when present, entryId and error, so JS reads a failed write as success false instead of a
 * rejection. Events reach JS only while the facade's listener counter is above zero; addListener
 * and removeListeners maintain that counter. The module registers itself as a lifecycle listener
 * so that resuming the host starts sync and media processing. invalidate unregisters it, shuts
 * down the facade and cancels the scope.
 */
package com.elmevex

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.module.annotations.ReactModule
import com.tencent.mmkv.MMKV
import com.elmevex.core.PatrolSyncFacade
import com.elmevex.ElmeVexModuleKt.toWritableMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@ReactModule(name = ElmeVexModule.NAME)
class ElmeVexModule(private val reactContext: ReactApplicationContext) :
  NativeElmeVexSpec(reactContext), LifecycleEventListener {

  /**
   * NAME is used both by the ReactModule annotation and by getName, so the registered module name
   * and the reported name cannot drift apart.
   */
  companion object {
    const val NAME = "ElmeVex"
    private const val TAG = "ElmeVex"
  }

  /**
   * SupervisorJob keeps one failed launch from cancelling the scope and every other operation in
   * flight; Dispatchers.Default keeps facade work off the thread that made the bridge call.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  /**
   * Assigned exactly once in init, after the MMKV stores it depends on exist.
   */
  private val facade: PatrolSyncFacade

  init {
    // MMKV must be initialized with the context before mmkvWithID or defaultMMKV are called below.
    MMKV.initialize(reactContext)
    // A named store opened in multi-process mode, kept apart from the app-wide default store
    // passed alongside it.
    val mmkv = MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE)
    val appMmkv = MMKV.defaultMMKV()

    // The eventEmitter lambda converts plain maps with toWritableMap. The bridgeEventEmitter lambda
    // passes an already-built WritableMap straight through. Both go through the listener-count
    // gate in sendEvent.
    facade = PatrolSyncFacade(
      context = reactContext,
      mmkv = mmkv,
      defaultMmkv = appMmkv,
      eventEmitter = { eventName, params -> sendEvent(eventName, toWritableMap(params)) },
      bridgeEventEmitter = { eventName, data -> sendEvent(eventName, data) }
    )

    // The facade is initialized before the lifecycle listener is added, so onHostResume never runs
    // against an uninitialized facade.
    facade.initialize()
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = NAME

  /**
   * Send an event to the JS side, only if there are active listeners.
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    // The counter is read atomically, so a listener count changed concurrently by addListener or
    // removeListeners is seen without locking; with zero listeners the event is dropped, not
    // queued.
    if (facade.getListenerCount().get() > 0) {
      // getJSModule may yield null, for example while the JS side is not yet ready; the safe call
      // then skips the emit silently.
      reactContext
        .getJSModule<DeviceEventManagerModule.RCTDeviceEventEmitter>(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit(eventName, params)
    }
  }

  // ===== Atomic Compound Operations =====

  override fun visitCheckpoint(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    visitedAt: String,
    endedAt: String?,
    promise: Promise
  ) {
    // The facade call runs on Dispatchers.Default and only the WritableMap building and the
    // resolve switch to Main.
    scope.launch {
      try {
        val result = facade.visitCheckpointAtomic(patrolId, checkpointVisitId, checkpointId, visitedAt, endedAt)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          // A missing or non-Boolean success value becomes false. entryId and error are copied
          // only when they are Strings, so a result of just success true gives JS a map without
          // those keys.
          map.putBoolean("success", result["success"] as? Boolean ?: false)
          (result["entryId"] as? String)?.let { map.putString("entryId", it) }
          (result["error"] as? String)?.let { map.putString("error", it) }
          promise.resolve(map)
        }
      } catch (e: Exception) {
        // Exceptions resolve rather than reject, with the exception message or a fixed fallback
        // text as error, so callers handle every outcome through the same map shape.
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  override fun addComment(
    patrolId: String,
    checkpointVisitId: String,
    text: String,
    promise: Promise
  ) {
    // Same launch, map and resolve pattern as visitCheckpoint, applied to addCommentAtomic.
    scope.launch {
      try {
        val result = facade.addCommentAtomic(patrolId, checkpointVisitId, text)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", result["success"] as? Boolean ?: false)
          (result["entryId"] as? String)?.let { map.putString("entryId", it) }
          (result["error"] as? String)?.let { map.putString("error", it) }
          promise.resolve(map)
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  override fun addIssue(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String,
    promise: Promise
  ) {
    // Same pattern as visitCheckpoint; the result map is read for success, entryId and error only.
    scope.launch {
      try {
        val result = facade.addIssueAtomic(patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", result["success"] as? Boolean ?: false)
          (result["entryId"] as? String)?.let { map.putString("entryId", it) }
          (result["error"] as? String)?.let { map.putString("error", it) }
          promise.resolve(map)
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  override fun addWork(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String,
    promise: Promise
  ) {
    // Same pattern as addIssue, with the same seven arguments passed to addWorkAtomic.
    scope.launch {
      try {
        val result = facade.addWorkAtomic(patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", result["success"] as? Boolean ?: false)
          (result["entryId"] as? String)?.let { map.putString("entryId", it) }
          (result["error"] as? String)?.let { map.putString("error", it) }
          promise.resolve(map)
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  override fun addSensor(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    sensorId: String,
    sensorName: String,
    value: Double,
    measureUnit: String,
    note: String,
    promise: Promise
  ) {
    // Same pattern as visitCheckpoint; value stays a Double all the way to addSensorAtomic.
    scope.launch {
      try {
        val result = facade.addSensorAtomic(patrolId, checkpointVisitId, checkpointId, checkpointName, sensorId, sensorName, value, measureUnit, note)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", result["success"] as? Boolean ?: false)
          (result["entryId"] as? String)?.let { map.putString("entryId", it) }
          (result["error"] as? String)?.let { map.putString("error", it) }
          promise.resolve(map)
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  // ===== Patrol Mode =====

  override fun startPatrolMode(patrolId: String) {
    // Runs synchronously on the calling bridge thread, unlike the compound operations.
    facade.startPatrolMode(patrolId)
  }

  override fun stopPatrolMode() {
    facade.stopPatrolMode()
  }

  override fun getActivePatrolId(): String? {
    return facade.getActivePatrolIdValue()
  }

  override fun isOnline(): Boolean = facade.isOnline()

  /**
   * No try block and no switch to Main here: the promise is resolved from the Default dispatcher,
   * and an exception from checkConnectivity leaves it unresolved while the SupervisorJob keeps the
   * scope alive.
   */
  override fun checkConnectivity(promise: Promise) {
    scope.launch {
      val online = facade.checkConnectivity()
      promise.resolve(online)
    }
  }

  override fun getQueueStats(): WritableMap {
    // stats is read positionally as pending, failed and syncing; each part is converted with toInt
    // before being put into the map.
    val stats = facade.getQueueStats()
    val map = Arguments.createMap()
    map.putInt("pending", stats.first.toInt())
    map.putInt("failed", stats.second.toInt())
    map.putInt("syncing", stats.third.toInt())
    return map
  }

  override fun getPatrolPendingCount(patrolId: String): Double {
    // Counts are returned as Double because the bridge spec exposes numbers that way.
    return facade.getPatrolPendingCount(patrolId).toDouble()
  }

  override fun retryAllFailed(patrolId: String?): Double {
    return facade.retryAllFailed(patrolId).toDouble()
  }

  override fun triggerSync() {
    facade.triggerSync()
  }

  override fun clearAllData() {
    facade.clearAllData()
  }

  override fun clearPatrol(patrolId: String) {
    facade.clearPatrol(patrolId)
  }

  override fun syncPatrol(patrolId: String, promise: Promise) {
    scope.launch {
      try {
        // result is read as success flag, synced count and failed count, in that order.
        val result = facade.syncPatrol(patrolId)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", result.first)
          map.putInt("synced", result.second)
          map.putInt("failed", result.third)
          promise.resolve(map)
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          // Unlike the compound operations, the failure map carries no error text, only success
          // false and zero counts.
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putInt("synced", 0)
            putInt("failed", 0)
          })
        }
      }
    }
  }

  override fun invalidateSession() {
    facade.invalidateSession()
  }

  override fun enableBackgroundSync(enable: Boolean) {
    facade.enableBackgroundSync(enable)
  }

  /**
   * isSyncing exposes an atomic flag, and get reads its current value at call time.
   */
  override fun isSyncing(): Boolean = facade.isSyncing().get()

  override fun resetSessionState() {
    facade.resetSessionState()
  }

  // ===== GPS Tracking =====

  override fun startGpsTracking(patrolId: String): Boolean {
    return facade.startGpsTracking(patrolId)
  }

  override fun stopGpsTracking() {
    facade.stopGpsTracking()
  }

  override fun isGpsTracking(): Boolean = facade.isGpsTracking()

  override fun getGpsBufferSize(): Double {
    return facade.getGpsBufferSize().toDouble()
  }

  override fun flushGpsBufferNow() {
    facade.flushGpsBuffer()
  }

  override fun startShakeDetection() {
    facade.startShakeDetection()
  }

  override fun stopShakeDetection() {
    facade.stopShakeDetection()
  }

  override fun isShakeDetectionActive(): Boolean = facade.isShakeDetectionActive()

  // ===== Media Upload =====

  override fun queueMediaUpload(
    uri: String,
    type: String,
    patrolId: String,
    organizationId: String,
    groupId: String,
    checkpointId: String,
    checkpointVisitId: String,
    checkpointName: String
  ): String? {
    return facade.queueMediaUpload(uri, type, patrolId, organizationId, groupId, checkpointId, checkpointVisitId, checkpointName)
  }

  override fun processMediaQueue() {
    facade.processMediaQueue()
  }

  override fun getMediaUploadStatus(uploadId: String): String? {
    return facade.getMediaUploadStatus(uploadId)
  }

  override fun cancelMediaUpload(uploadId: String): Boolean {
    return facade.cancelMediaUpload(uploadId)
  }

  override fun retryMediaUpload(uploadId: String): Boolean {
    return facade.retryMediaUpload(uploadId)
  }

  override fun clearCompletedMediaUploads(): Double {
    return facade.clearCompletedMediaUploads().toDouble()
  }

  override fun getMediaQueue(): String {
    return facade.getMediaQueue()
  }

  override fun cancelOperation(operationId: String): Boolean {
    return facade.cancelOperation(operationId)
  }

  // ===== Event Emitter =====

  override fun addListener(eventName: String) {
    // eventName is ignored: one counter covers all event names, so any registered listener enables
    // emission of every event.
    facade.getListenerCount().incrementAndGet()
  }

  override fun removeListeners(count: Double) {
    // toInt truncates, so 2.9 removes 2 listeners.
    val n = count.toInt()
    // Unary minus applies after coerceAtLeast, so a negative count subtracts nothing. Example:
    // count 3 with the counter at 2 gives -1, which the loop below resets to 0.
    facade.getListenerCount().addAndGet(-n.coerceAtLeast(0))
    // Ensure non-negative
    while (true) {
      // compareAndSet retries if another thread changed the counter between the read and the
      // reset, so only a still-negative value is overwritten with 0.
      val current = facade.getListenerCount().get()
      if (current >= 0) break
      if (facade.getListenerCount().compareAndSet(current, 0)) break
    }
  }

  override fun invalidate() {
    super.invalidate()
    // The listener is removed here, mirroring the registration done in init; the activity may
    // be destroyed and created again while this module lives.
    reactContext.removeLifecycleEventListener(this)
    // The facade shuts down before the scope is cancelled; cancelling stops any launched operation
    // still running.
    facade.invalidate()
    scope.cancel()
  }

  // ===== Lifecycle =====

  override fun onHostResume() {
    // With an active patrol, both the sync queue and the media queue are processed on resume.
    // Without one, only the media queue is processed, and only when the facade reports being
    // online.
    val activePatrol = facade.getActivePatrolIdValue()
    if (activePatrol != null) {
      Log.d(TAG, "App resumed with active patrol $activePatrol, triggering sync")
      facade.triggerSync()
      facade.processMediaQueue()
    } else if (facade.isOnline()) {
      facade.processMediaQueue()
    }
  }

  /**
   * Pause and destroy need no handling; background work is left to the facade.
   */
  override fun onHostPause() {}
  override fun onHostDestroy() {}
}
