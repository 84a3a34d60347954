/*
 * Connects a bridge layer to the offline sync machinery and exposes queue, sync, patrol data, GPS,
 * media upload, atomic visit edits, alerts and patrol mode through one object. initialize() must
 * run first: it builds the collaborators, mostly from ServiceLocator, and registers for network
 * changes. Most public methods delegate to one collaborator. Collaborators call back through
 * SyncEventListener, the connectivity listener and the lambdas passed at construction, and those
 * callbacks become events that are sent only while listenerCount is above zero. Syncs are
 * serialized by syncMutex plus the isSyncing flag, and the persisted activePatrolId decides
 * whether a sync covers the whole queue or one patrol.
 */
package com.elmevex.core

import android.content.Context
import android.hardware.SensorManager
import android.util.Log
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.SyncWorker
import com.elmevex.di.ServiceLocator
import com.elmevex.gps.GpsFacade
import com.elmevex.gps.GpsTrackingManager
import com.elmevex.shake.AlertManager
import com.elmevex.shake.VandalismDetector
import com.elmevex.shared.HttpClientConfig
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TokenManager
import com.elmevex.sim.SimCardMonitor
import com.elmevex.sync.MediaUploadManager
import com.elmevex.sync.SyncEngine
import com.elmevex.sync.SyncEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Facade for patrol synchronization logic.
 */
class PatrolSyncFacade(
  private val context: Context,
  private val mmkv: MMKV,
  private val defaultMmkv: MMKV,
  private val eventEmitter: EventEmitter,
  private val bridgeEventEmitter: ((String, WritableMap) -> Unit)? = null  // For GPS tracking
) : SyncEventListener, NetworkConnectivityManager.NetworkConnectivityListener {

  /**
   * Runs on the IO dispatcher under a SupervisorJob, so one failing launched coroutine does not
   * cancel its siblings. invalidate() cancels this scope, and coroutines launched on a cancelled
   * scope do not run.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  /**
   * Guards both syncAll and syncPatrolInternal, so a patrol sync and a full sync never overlap.
   * Kotlin's Mutex is not reentrant, so neither method may call the other while holding it.
   */
  private val syncMutex = Mutex()

  // Shared components from ServiceLocator
  private val gson: Gson by lazy {
    // Lazy caches the first result, so if ServiceLocator is not initialized on first access, the
    // fresh Gson created here stays in use for the facade's lifetime.
    if (ServiceLocator.isInitialized) ServiceLocator.getInstance().gson else Gson()
  }
  /**
   * The lateinit collaborators below are assigned only in initSharedComponents. Methods that read
   * them without an isInitialized check throw if called before initialize().
   */
  private lateinit var queueStorage: QueueStorage
  private lateinit var mediaUploadManager: MediaUploadManager
  private lateinit var tokenManager: TokenManager
  private lateinit var httpClient: PatrolHttpClient
  private lateinit var networkManager: NetworkConnectivityManager
  private lateinit var syncEngine: SyncEngine
  private lateinit var atomicOps: AtomicOperationsManager
  private lateinit var patrolDataManager: PatrolDataManager
  /**
   * Stays null until initialize() runs, and the GPS methods then fall back to false, 0 or doing
   * nothing.
   */
  private var gpsFacade: GpsFacade? = null

  // Alert & sensor components
  private var alertManager: AlertManager? = null
  /**
   * Set in initSharedComponents, and a later initialize() replaces it after stopping the old
   * instance.
   */
  private var vandalismDetector: VandalismDetector? = null
  private var simCardMonitor: SimCardMonitor? = null

  /**
   * Set by compareAndSet only inside syncMutex and cleared in the same method's finally block.
   * triggerSync reads it without the lock, only to decide whether to record a retrigger.
   */
  private val isSyncing = AtomicBoolean(false)
  /**
   * Many triggerSync calls made during one sync collapse into a single true value, so at most one
   * extra syncAll follows. It is consumed only by the coroutine that triggerSync launches. If the
   * running sync came from another path, the flag waits for the next triggerSync launch.
   */
  private val hasPendingRetrigger = AtomicBoolean(false)
  /**
   * Mirrors the "active_patrol_id" key in mmkv. A null value means no patrol mode: the alert,
   * vandalism and SIM callbacks then do nothing, and enqueue and network recovery fall back to a
   * per-patrol sync or a media-only pass.
   */
  private var activePatrolId: String? = null

  /**
   * Handed out by getListenerCount so the bridge can count subscribers. Each emit checks it, and
   * events raised while it is zero are dropped, not buffered.
   */
  private val listenerCount = AtomicInteger(0)

  /**
   * Record the foreground sync lock timestamp before a sync starts.
   */
  private fun acquireForegroundSyncLock() {
    // Written to defaultMmkv, not the patrol store. It holds the current epoch millis while a sync
    // call runs and 0 after it.
    defaultMmkv.encode("sync_lock_timestamp", System.currentTimeMillis())
  }

  /**
   * Release FOREGROUND_SYNC_LOCK after sync completes/fails.
   */
  private fun releaseForegroundSyncLock() {
    // Zero marks that no foreground sync is running. clearAllData removes the key entirely instead
    // of writing 0.
    defaultMmkv.encode("sync_lock_timestamp", 0L)
  }

  /**
   * Send an alert for a patrol.
   * Used by AlertManager, VandalismDetector, and SimCardMonitor callbacks.
   */
  private fun sendAlertInternal(patrolId: String, alertType: String = "ALARM", longitude: Double?, latitude: Double?) {
    // Coordinates are added only when non-null. For example, longitude 21.0 and latitude null
    // gives {"alertType":"ALARM","longitude":21.0}. The alert goes through enqueue with priority
    // "high", so it also starts a sync when online. enqueue catches its own storage errors, so
    // this catch mainly covers serialization.
    try {
      val payload = mutableMapOf<String, Any?>(
        "alertType" to alertType
      )
      longitude?.let { payload["longitude"] = it }
      latitude?.let { payload["latitude"] = it }
      val payloadJson = gson.toJson(payload)
      enqueue("alert", patrolId, payloadJson, "high")
      Log.d(TAG, "Alert enqueued for patrol $patrolId type=$alertType (lon=$longitude, lat=$latitude)")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to enqueue alert", e)
    }
  }

  companion object {
    private const val TAG = "ElmeVex"
  }

  /**
   * Events go to eventEmitter only. The GPS manager's events use bridgeEventEmitter instead, with
   * the same listener check.
   */
  private fun emitEvent(eventName: String, params: Map<String, Any?>) {
    if (listenerCount.get() > 0) {
      eventEmitter.emit(eventName, params)
    }
  }

  /**
   * Get current queue stats as Map
   */
  private fun getQueueStatsMap(): Map<String, Int> {
    // The Triple is read in the order pending, failed, syncing, so each event carries a fresh
    // storage read.
    val (pending, failed, syncing) = getQueueStorage().getStatsSync()
    return mapOf(
      "pending" to pending,
      "failed" to failed,
      "syncing" to syncing
    )
  }

  /**
   * Initialize shared components from ServiceLocator.
   * Called from initialize().
   */
  private fun initSharedComponents() {
    // Each collaborator is rebuilt on every call, while the token manager, Gson and queue storage
    // come from ServiceLocator.
    val sl = ServiceLocator.init(context, mmkv, defaultMmkv)

    tokenManager = sl.tokenManager
    tokenManager.onSessionExpired = {
      emitEvent("onSessionExpired", mapOf("reason" to "refresh_token_expired"))
    }
    // The network-error callback reads networkManager, which is assigned on the next line. This
    // works because the lambda runs only when a request fails, after both fields are set.
    httpClient = PatrolHttpClient(tokenManager, sl.gson, HttpClientConfig.FOREGROUND) {
      networkManager.handleNetworkError()
    }
    // The client is passed as a supplier that yields null until httpClient is set. This facade is
    // the listener, so connectivity changes come back to onConnectivityChanged, onNetworkRecovered
    // and onNetworkTransportChanged.
    networkManager = NetworkConnectivityManager(context, scope, { if (::httpClient.isInitialized) httpClient else null }, this)
    queueStorage = sl.queueStorage
    // SyncEngine reports progress to this facade through SyncEventListener, which turns each
    // callback into an event with queue stats.
    syncEngine = SyncEngine(httpClient, queueStorage, sl.gson, this)
    // Atomic edits get the online check and triggerSync, so a write made while a sync runs is
    // covered by the retrigger flag.
    atomicOps = AtomicOperationsManager(mmkv, queueStorage, sl.gson, { name, data ->
      emitEvent(name, data)
    }, { isOnline() }, { triggerSync() })
    mediaUploadManager = MediaUploadManager(
      context, mmkv, tokenManager, context.contentResolver, sl.gson,
      { name, data -> emitEvent(name, data) },
      { isOnline() }
    )
    // GPS events skip emitEvent and go to bridgeEventEmitter. They are dropped when it is null or
    // when nobody listens.
    val gpsTrackingManager = GpsTrackingManager(
      context, mmkv, tokenManager, sl.gson,
      { eventName, params ->
        if (bridgeEventEmitter != null && listenerCount.get() > 0) {
          bridgeEventEmitter.invoke(eventName, params)
        }
      }
    )
    gpsFacade = GpsFacade(context, scope, gpsTrackingManager)

    patrolDataManager = PatrolDataManager(mmkv, sl.gson, httpClient) { name, data ->
      emitEvent(name, data)
    }

    // The alert is queued only if a patrol is active when the callback fires. Unlike the vandalism
    // and SIM handlers, no onAlertSent event is sent from here, because AlertManager gets its own
    // emitter. Its location comes from the GPS facade's last known fix.
    alertManager = AlertManager(context, { longitude, latitude ->
      activePatrolId?.let { patrolId ->
        sendAlertInternal(patrolId, "ALARM", longitude, latitude)
      }
    }) { name, data ->
      emitEvent(name, data)
    }.also { it.setLocationProvider { gpsFacade?.getLastLocation() } }
    // The location pair is read as first = longitude and second = latitude, matching
    // sendAlertInternal's parameter order.
    vandalismDetector = VandalismDetector(
      context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    ) {
      activePatrolId?.let { patrolId ->
        val location = gpsFacade?.getLastLocation()
        sendAlertInternal(patrolId, "VANDALISM", location?.first, location?.second)
        val alertEventParams = mutableMapOf<String, Any?>("alertType" to "VANDALISM")
        location?.let { alertEventParams["longitude"] = it.first; alertEventParams["latitude"] = it.second }
        emitEvent("onAlertSent", alertEventParams)
      }
    }
    // Both removing and inserting a SIM card produce an alert plus an onAlertSent event, but only
    // during an active patrol.
    simCardMonitor = SimCardMonitor(
      context,
      onSimRemoved = {
        activePatrolId?.let { patrolId ->
          val loc = gpsFacade?.getLastLocation()
          sendAlertInternal(patrolId, "SIM_CARD_REMOVED", loc?.first, loc?.second)
          val remParams = mutableMapOf<String, Any?>("alertType" to "SIM_CARD_REMOVED")
          loc?.let { remParams["longitude"] = it.first; remParams["latitude"] = it.second }
          emitEvent("onAlertSent", remParams)
        }
      },
      onSimInserted = {
        activePatrolId?.let { patrolId ->
          val loc = gpsFacade?.getLastLocation()
          sendAlertInternal(patrolId, "SIM_CARD_INSERTED", loc?.first, loc?.second)
          val insParams = mutableMapOf<String, Any?>("alertType" to "SIM_CARD_INSERTED")
          loc?.let { insParams["longitude"] = it.first; insParams["latitude"] = it.second }
          emitEvent("onAlertSent", insParams)
        }
      }
    )

    Log.d(TAG, "Shared components initialized via ServiceLocator")
  }

  /**
   * Restore the active patrol, build shared components and register for network changes.
   */
  fun initialize() {
    // initialize() can run more than once. It tears down the previous network registration,
    // monitors and GPS facade before building new ones.
    if (::networkManager.isInitialized) {
      networkManager.unregister()
    }
    // The old monitors and GPS facade are stopped too, so their sensor listeners do not outlive them.
    alertManager?.stopMonitoring()
    vandalismDetector?.stop()
    simCardMonitor?.stopMonitoring()
    gpsFacade?.cleanup()
    // Restoring the id brings back patrol-scoped sync behaviour after a restart. It does not
    // restart the shake, vandalism or SIM monitors; only startPatrolMode does that.
    val restoredPatrolId = mmkv.decodeString("active_patrol_id")
    activePatrolId = restoredPatrolId
    if (restoredPatrolId != null) {
      Log.d(TAG, "Restored active patrol from MMKV: $restoredPatrolId")
    }
    initSharedComponents()
    // Registration comes last, because connectivity callbacks use the queue, GPS and media
    // components built just before.
    networkManager.register()
  }

  /**
   * Get the MediaUploadManager instance
   */
  fun getMediaUploadManager(): MediaUploadManager = mediaUploadManager

  /**
   * Refresh patrol data from backend.
   */
  private suspend fun refreshPatrolData(patrolId: String) {
    patrolDataManager.refreshPatrolData(patrolId)
  }

  /**
   * Update GPS facade online status.
   */
  private fun updateGpsOnlineStatus(online: Boolean) {
    gpsFacade?.setOnline(online)
  }

  /**
   * Cleanup resources
   */
  fun invalidate() {
    // Stops monitors, network, media and GPS, then cancels the scope. An exception from any step
    // skips the remaining steps, including scope.cancel(), and is swallowed.
    try {
      alertManager?.stopMonitoring()
      vandalismDetector?.stop()
      simCardMonitor?.stopMonitoring()
      if (::networkManager.isInitialized) {
        networkManager.unregister()
      }
      if (::mediaUploadManager.isInitialized) {
        getMediaUploadManager().cleanup()
      }
      gpsFacade?.cleanup()
      scope.cancel()
    } catch (e: Exception) {
      // Ignore
    }
  }

  /**
   * Called when the refresh token expires.
   * Cancels the background sync worker and invalidates the session.
   */
  fun invalidateSession() {
    // The background worker is cancelled before the token manager invalidates the session. This
    // needs initialize(), because tokenManager is lateinit.
    SyncWorker.cancel(context)
    tokenManager.invalidateSession()
    Log.d(TAG, "Sync worker cancelled and session invalidated")
  }

  fun resetSessionState() {
    tokenManager.resetSessionState()
  }

  // ========== Network State ==========

  suspend fun checkConnectivity(): Boolean {
    // Returns false before initialize(), unlike isOnline, which assumes online.
    return if (::networkManager.isInitialized) networkManager.checkConnectivity() else false
  }

  fun isOnline(): Boolean {
    // Before the network manager exists this returns true, so early enqueue or trigger calls still
    // try to sync.
    return if (::networkManager.isInitialized) networkManager.isOnline else true
  }

  override fun onConnectivityChanged(isOnline: Boolean) {
    updateGpsOnlineStatus(isOnline)
    emitEvent("onConnectivityChange", mapOf("isOnline" to isOnline))
  }

  override fun onNetworkRecovered() {
    // A one-time background run is scheduled only when background sync is enabled and a patrol is
    // active. Failed operations are reset before any sync starts, so the sync that follows picks
    // them up.
    if (mmkv.decodeBool("background_sync_enabled", false) && activePatrolId != null) {
      SyncWorker.scheduleOneTime(context)
    }
    val retried = getQueueStorage().retryAllFailedSync(activePatrolId)
    if (retried > 0) {
      Log.d(TAG, "Network recovered, retried $retried failed operations")
    }
    // During a patrol, syncAll also processes the media queue. Otherwise only media is processed,
    // passing the current, usually null, active patrol id.
    if (activePatrolId != null) {
      scope.launch { syncAll() }
      return
    }
    if (::mediaUploadManager.isInitialized) {
      scope.launch { getMediaUploadManager().processQueue(getActivePatrolId()) }
    }
  }

  /**
   * Unlike network recovery, a transport change does not reset failed operations or schedule the
   * worker.
   */
  override fun onNetworkTransportChanged() {
    if (activePatrolId != null) {
      scope.launch { syncAll() }
      return
    }
    if (::mediaUploadManager.isInitialized) {
      scope.launch { getMediaUploadManager().processQueue(getActivePatrolId()) }
    }
  }

  // ========== Queue Operations ==========

  fun enqueue(type: String, patrolId: String, payload: String, priority: String): String? {
    return try {
      // If enqueueSync throws, no event is sent, no sync starts and null is returned. The id is
      // returned before the launched sync finishes. For example, with patrol "P1" active, an
      // enqueue for "P2" runs syncAll rather than a P2 sync.
      val id = getQueueStorage().enqueueSync(type, patrolId, payload, priority)
      emitEvent("onOperationQueued", mapOf(
        "operationId" to id,
        "type" to type,
        "patrolId" to patrolId
      ))
      // A sync starts on each enqueue while online. During an active patrol it sends the queue
      // only, so GPS tracking and open visits are left alone. Concurrent enqueues queue up on the
      // mutex, and those that find a sync running return without syncing.
      if (isOnline()) scope.launch { if (activePatrolId != null) syncAll() else syncPatrolInternal(patrolId) }
      id
    } catch (e: Exception) {
      Log.e(TAG, "Failed to enqueue operation", e)
      null
    }
  }

  /**
   * Same order as getQueueStatsMap: pending, failed, syncing.
   */
  fun getQueueStats(): Triple<Int, Int, Int> {
    return getQueueStorage().getStatsSync()
  }

  fun clearPermanentOperations(): Int {
    return getQueueStorage().clearPermanentOperations()
  }

  /**
   * A sync starts only if at least one operation was reset. A non-null id syncs that patrol,
   * including auto-close and GPS stop; null runs syncAll.
   */
  fun retryAllFailed(patrolId: String?): Int {
    val count = getQueueStorage().retryAllFailedSync(patrolId)
    if (count > 0 && isOnline()) {
      scope.launch {
        if (patrolId != null) syncPatrolInternal(patrolId) else syncAll()
      }
    }
    return count
  }

  fun cancelOperation(operationId: String): Boolean {
    return getQueueStorage().cancelSync(operationId)
  }

  fun removePermanentOperation(operationId: String): Boolean {
    return getQueueStorage().removePermanent(operationId)
  }

  fun getPermanentOperations(): String {
    // Serializes whatever list the storage returns; retryPermanentOperation reads the same list as
    // maps with an "id" key.
    return gson.toJson(getQueueStorage().getPermanentOperations())
  }

  // ========== Component Access ==========

  /**
   * Get the queue storage instance.
   */
  fun getQueueStorage(): QueueStorage = queueStorage

  /**
   * Get the flag telling whether a sync is running.
   */
  fun isSyncing(): AtomicBoolean = isSyncing

  // ========== Sync Operations ==========

  fun enableBackgroundSync(enabled: Boolean) {
    // The persisted flag is read again by onNetworkRecovered before scheduling a one-time worker.
    mmkv.encode("background_sync_enabled", enabled)
    if (enabled) {
      SyncWorker.schedule(context)
    } else {
      SyncWorker.cancel(context)
    }
  }

  /**
   * Not suspending; it returns at once and the sync runs in scope. If isSyncing reads false but
   * another sync takes the mutex first, the launched syncAll waits for it.
   */
  fun triggerSync() {
    if (!isOnline()) return

    if (isSyncing.get()) {
      hasPendingRetrigger.set(true)
      return
    }
    scope.launch {
      syncAll()
      // The flag is cleared before the extra sync, so requests arriving during that sync set it
      // again for a later trigger.
      if (hasPendingRetrigger.getAndSet(false) && isOnline()) {
        syncAll()
      }
    }
  }

  /**
   * Sync a specific patrol.
   */
  suspend fun syncPatrol(patrolId: String): Triple<Boolean, Int, Int> {
    // Offline returns (false, 0, 0), the same result as when a sync is already running inside
    // syncPatrolInternal.
    if (!isOnline()) return Triple(false, 0, 0)
    return syncPatrolInternal(patrolId)
  }

  // ========== Event Listener ==========

  fun getListenerCount(): AtomicInteger = listenerCount

  /**
   * Each synced operation reads the queue stats again, so events report counts as they change.
   */
  override fun onOperationSynced(operationId: String, type: String, patrolId: String) {
    emitEvent("onOperationSynced", mapOf(
      "operationId" to operationId,
      "type" to type,
      "patrolId" to patrolId,
      "queueStats" to getQueueStatsMap()
    ))
  }

  override fun onOperationFailed(operationId: String, type: String, patrolId: String, error: String, dropped: Boolean) {
    emitEvent("onOperationFailed", mapOf(
      "operationId" to operationId,
      "type" to type,
      "patrolId" to patrolId,
      "error" to error,
      "dropped" to dropped,
      "queueStats" to getQueueStatsMap()
    ))
  }

  /**
   * When patrolId is null, as in a full sync, the key is left out rather than sent as null.
   */
  override fun onSyncStart(patrolId: String?) {
    val params = mutableMapOf<String, Any?>()
    patrolId?.let { params["patrolId"] = it }
    emitEvent("onSyncStart", params)
  }

  override fun onSyncComplete(patrolId: String?, synced: Int, failed: Int) {
    val params = mutableMapOf<String, Any?>()
    patrolId?.let { params["patrolId"] = it }
    params["synced"] = synced
    params["failed"] = failed
    params["queueStats"] = getQueueStatsMap()
    emitEvent("onSyncComplete", params)
  }

  // ========== Foreground Sync ==========

  /**
   * Sync all patrols.
   */
  suspend fun syncAll() {
    // Order inside the lock: write the lock timestamp, claim isSyncing, sync the queue through the
    // engine, then process media for the active patrol. Exceptions reach the caller after the flag
    // and the timestamp are reset. The release runs in both finally and catch, which just writes 0
    // twice.
    syncMutex.withLock {
      acquireForegroundSyncLock()
      try {
        if (!isSyncing.compareAndSet(false, true)) return
        try {
          syncEngine.syncAll()
          if (::mediaUploadManager.isInitialized) getMediaUploadManager().processQueue(activePatrolId)
        } finally {
          isSyncing.set(false)
          releaseForegroundSyncLock()
        }
      } catch (e: Exception) {
        releaseForegroundSyncLock()
        throw e
      }
    }
  }

  /**
   * Sync a specific patrol (internal implementation).
   */
  private suspend fun syncPatrolInternal(patrolId: String): Triple<Boolean, Int, Int> {
    // Runs the patrol's queue sync, refreshes patrol data, auto-closes open visits, syncs again if
    // any were closed, then stops GPS tracking. Everything happens under the mutex, so a full sync
    // waits until the whole sequence ends.
    return syncMutex.withLock {
      acquireForegroundSyncLock()
      try {
        if (!isSyncing.compareAndSet(false, true)) return@withLock Triple(false, 0, 0)
        try {
          Log.d(TAG, "syncPatrolInternal: starting sync for $patrolId")
          val result = syncEngine.syncPatrol(patrolId)
          Log.d(TAG, "syncPatrolInternal: synced=${result.synced}, failed=${result.failed}")

          refreshPatrolData(patrolId)
          Log.d(TAG, "syncPatrolInternal: refreshed patrol data")

          // Runs after the refresh, so it reads whatever patrol data is cached at that point.
          // Visits it closes become queued operations, which the second sync sends.
          val autoClosedCount = autoCloseOpenVisits(patrolId)
          Log.d(TAG, "syncPatrolInternal: autoClosedCount=$autoClosedCount")

          if (autoClosedCount > 0) {
            val autoCloseResult = syncEngine.syncPatrol(patrolId)
            Log.d(TAG, "syncPatrolInternal: auto-close sync synced=${autoCloseResult.synced}, failed=${autoCloseResult.failed}")
            refreshPatrolData(patrolId)
          }

          // Flush GPS buffer and stop tracking automatically after patrol sync completes
          val gps = gpsFacade
          // The local copy is only for the null and tracking check. The stop call reads the field
          // again.
          if (gps != null && gps.isTracking()) {
            Log.d(TAG, "syncPatrolInternal: flushing GPS buffer")
            gpsFacade?.stopTrackingSuspend()
            Log.d(TAG, "syncPatrolInternal: GPS buffer flushed and tracking stopped")
          }

          // Auto-closed visits are added to the synced count, but failures from the second sync
          // are only logged. For example, a first pass with 3 synced and 1 failed plus 2
          // auto-closed returns (success, 5, 1).
          Triple(result.success, result.synced + autoClosedCount, result.failed)
        } finally {
          isSyncing.set(false)
          releaseForegroundSyncLock()
        }
      } catch (e: Exception) {
        releaseForegroundSyncLock()
        throw e
      }
    }
  }

  /**
   * Auto-close open visits that have startedAt but no endedAt.
   */
  private fun autoCloseOpenVisits(patrolId: String): Int {
    // Works only on cached patrol JSON whose "schedule", or failing that "scheduleSnapshot", has
    // isTimeTracking true. Missing data, a missing schedule or a missing visits array returns 0. A
    // parse error also returns 0, even for visits already passed to visitCheckpoint before the
    // error.
    return try {
      val patrolData = mmkv.decodeString(PatrolSyncConstants.PatrolKeys.data(patrolId))
      Log.d(TAG, "autoCloseOpenVisits: patrolData exists=${patrolData != null}, length=${patrolData?.length ?: 0}")
      if (patrolData == null) return 0

      val json = gson.fromJson(patrolData, JsonObject::class.java)
      val scheduleObj = json.getAsJsonObject("schedule")
        ?: json.getAsJsonObject("scheduleSnapshot")
      Log.d(TAG, "autoCloseOpenVisits: schedule keys=${json.keySet()}, schedule=$scheduleObj")
      val isTimeTracking = scheduleObj?.get("isTimeTracking")?.asBoolean ?: false
      Log.d(TAG, "autoCloseOpenVisits: isTimeTracking=$isTimeTracking")
      if (!isTimeTracking) return 0

      val visits = json.getAsJsonArray("visits") ?: return 0
      Log.d(TAG, "autoCloseOpenVisits: visits count=${visits.size()}")
      var closedCount = 0

      for (i in 0 until visits.size()) {
        val visit = visits[i].asJsonObject
        if (i == 0) Log.d(TAG, "autoCloseOpenVisits: first visit keys=${visit.keySet()}")
        // Visits whose id is missing or JSON null are skipped and never closed.
        val id = visit.get("id")?.takeIf { !it.isJsonNull }?.asString ?: continue
        val startedAt = visit.get("startedAt")?.takeIf { !it.isJsonNull }?.asString
        val endedAt = visit.get("endedAt")?.takeIf { !it.isJsonNull }?.asString

        val checkpoint = visit.get("checkpoint")
        // An absent or non-object checkpoint gives an empty checkpointId, which is still passed
        // on.
        val checkpointId = if (checkpoint != null && checkpoint.isJsonObject) {
          checkpoint.asJsonObject.get("id")?.asString ?: ""
        } else ""

        // An open visit is closed with its start time as both start and end, giving zero duration.
        // For example, startedAt "T" and endedAt null leads to visitCheckpoint(patrolId, id,
        // checkpointId, "T", "T").
        if (startedAt != null && endedAt == null) {
          Log.d(TAG, "Auto-closing open visit $id with endedAt=$startedAt")
          atomicOps.visitCheckpoint(patrolId, id, checkpointId, startedAt, startedAt)
          closedCount++
        }
      }

      closedCount
    } catch (e: Exception) {
      Log.e(TAG, "Failed to auto-close open visits", e)
      0
    }
  }

  // ========== Storage Operations ==========

  fun getPatrolPendingCount(patrolId: String): Int {
    // Count of pending operations for one patrol, read from the queue storage.
    return getQueueStorage().getPendingCountSync(patrolId)
  }

  fun hasPendingOperations(patrolId: String): Boolean {
    return getQueueStorage().hasPendingOperationsSync(patrolId)
  }

  // ========== Patrol Data ==========

  fun getPatrolData(patrolId: String): String? = patrolDataManager.getPatrolData(patrolId)

  /**
   * These patrol data methods delegate to PatrolDataManager, which exists only after initialize().
   */
  fun setPatrolData(patrolId: String, data: String): Boolean = patrolDataManager.setPatrolData(patrolId, data)

  fun markCheckpointVisited(patrolId: String, checkpointVisitId: String, visitedAt: String): Boolean =
    patrolDataManager.markCheckpointVisited(patrolId, checkpointVisitId, visitedAt)

  fun getCheckpointStatuses(patrolId: String): String = patrolDataManager.getCheckpointStatuses(patrolId)

  fun clearPatrolData(patrolId: String) = patrolDataManager.clearPatrolData(patrolId)

  // ========== Pending Entries ==========

  fun getPendingEntries(patrolId: String): String? {
    return getQueueStorage().getPendingEntries(patrolId)
  }

  // ========== GPS Operations ==========

  fun startGpsTracking(patrolId: String): Boolean {
    // Returns false when the GPS facade has not been built.
    return gpsFacade?.startTracking(patrolId) ?: false
  }

  fun stopGpsTracking() {
    gpsFacade?.stopTracking()
  }

  suspend fun stopGpsTrackingSuspend() {
    gpsFacade?.stopTrackingSuspend()
  }

  fun isGpsTracking(): Boolean {
    return gpsFacade?.isTracking() ?: false
  }

  fun getGpsBufferSize(): Int {
    return gpsFacade?.getBufferSize() ?: 0
  }

  /**
   * Returns the same value as getActivePatrolId.
   */
  fun getActivePatrolIdValue(): String? = activePatrolId

  fun flushGpsBuffer() {
    gpsFacade?.flushBuffer()
  }

  // ========== Media Upload ==========

  fun queueMediaUpload(
    uri: String,
    type: String,
    patrolId: String,
    organizationId: String,
    groupId: String,
    checkpointId: String,
    checkpointVisitId: String,
    checkpointName: String
  ): String? {
    // Returns null before initialize() or when queueing throws, so callers cannot tell these cases
    // apart from the result alone.
    return try {
      if (::mediaUploadManager.isInitialized) {
        getMediaUploadManager().queueUploadBlocking(uri, type, patrolId, organizationId, groupId, checkpointId, checkpointVisitId, checkpointName)
      } else {
        Log.e(TAG, "Media upload manager not initialized")
        null
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to queue media upload", e)
      null
    }
  }

  fun getMediaUploadStatus(uploadId: String): String? {
    return try {
      if (::mediaUploadManager.isInitialized) {
        val item = getMediaUploadManager().getUploadStatus(uploadId)
        // Returns null when the upload id is unknown, before initialization, or on error.
        item?.let { gson.toJson(it.toMap()) }
      } else null
    } catch (e: Exception) {
      Log.e(TAG, "Failed to get upload status", e)
      null
    }
  }

  /**
   * Falls back to an empty JSON array on every non-success path.
   */
  fun getMediaQueue(): String {
    return try {
      if (::mediaUploadManager.isInitialized) {
        val items = getMediaUploadManager().getQueue().map { it.toMap() }
        gson.toJson(items)
      } else "[]"
    } catch (e: Exception) {
      Log.e(TAG, "Failed to get media queue", e)
      "[]"
    }
  }

  fun retryMediaUpload(uploadId: String): Boolean {
    return try {
      // These retry, cancel and clear wrappers turn an uninitialized manager or an exception into
      // false or 0.
      if (::mediaUploadManager.isInitialized) getMediaUploadManager().retryUploadBlocking(uploadId) else false
    } catch (e: Exception) {
      Log.e(TAG, "Failed to retry upload", e)
      false
    }
  }

  fun cancelMediaUpload(uploadId: String): Boolean {
    return try {
      if (::mediaUploadManager.isInitialized) getMediaUploadManager().cancelUploadBlocking(uploadId) else false
    } catch (e: Exception) {
      Log.e(TAG, "Failed to cancel upload", e)
      false
    }
  }

  fun clearCompletedMediaUploads(): Int {
    return try {
      if (::mediaUploadManager.isInitialized) getMediaUploadManager().clearCompletedBlocking() else 0
    } catch (e: Exception) {
      Log.e(TAG, "Failed to clear completed uploads", e)
      0
    }
  }

  /**
   * Fire-and-forget. Errors are logged and not reported to the caller.
   */
  fun processMediaQueue() {
    scope.launch {
      try {
        if (::mediaUploadManager.isInitialized) getMediaUploadManager().processQueue(getActivePatrolId())
      } catch (e: Exception) {
        Log.e(TAG, "Failed to process media queue", e)
      }
    }
  }

  // ========== Atomic Operations ==========

  fun visitCheckpointAtomic(patrolId: String, checkpointVisitId: String, checkpointId: String, visitedAt: String, endedAt: String? = null): Map<String, Any?> =
    atomicOps.visitCheckpoint(patrolId, checkpointVisitId, checkpointId, visitedAt, endedAt)

  /**
   * These atomic wrappers need initialize(), because atomicOps is lateinit and has no guard.
   */
  fun addCommentAtomic(patrolId: String, checkpointVisitId: String, text: String): Map<String, Any?> =
    atomicOps.addComment(patrolId, checkpointVisitId, text)

  fun addIssueAtomic(patrolId: String, checkpointVisitId: String, checkpointId: String, checkpointName: String, name: String, description: String, note: String): Map<String, Any?> =
    atomicOps.addIssue(patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note)

  fun addSensorAtomic(patrolId: String, checkpointVisitId: String, checkpointId: String, checkpointName: String, sensorId: String, sensorName: String, value: Double, measureUnit: String, note: String): Map<String, Any?> =
    atomicOps.addSensor(patrolId, checkpointVisitId, checkpointId, checkpointName, sensorId, sensorName, value, measureUnit, note)

  fun addWorkAtomic(patrolId: String, checkpointVisitId: String, checkpointId: String, checkpointName: String, name: String, description: String, note: String): Map<String, Any?> =
    atomicOps.addWork(patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note)

  // ========== Alert & Sensors ==========

  fun sendAlert(patrolId: String, longitude: Double?, latitude: Double?) {
    // Uses the caller's patrolId rather than activePatrolId, and sends no onAlertSent event,
    // unlike the vandalism and SIM handlers.
    sendAlertInternal(patrolId, "ALARM", longitude, latitude)
  }

  /**
   * Does nothing before initialize(), since alertManager is still null.
   */
  fun startShakeDetection() {
    alertManager?.let {
      it.startMonitoring()
      Log.d(TAG, "Shake detection started")
    }
  }

  fun stopShakeDetection() {
    alertManager?.let {
      it.stopMonitoring()
      Log.d(TAG, "Shake detection stopped")
    }
  }

  /**
   * Returns false when no AlertManager exists.
   */
  fun isShakeDetectionActive(): Boolean {
    return alertManager?.isMonitoring() ?: false
  }

  // ========== Patrol Mode ==========

  /**
   * Start patrol mode - enables shake, vandalism, and SIM monitoring.
   */
  fun startPatrolMode(patrolId: String) {
    // The id is set before the monitors start, so any alert they raise already finds a patrol. It
    // is persisted so that initialize() can restore it after a restart.
    activePatrolId = patrolId
    mmkv.encode("active_patrol_id", patrolId)
    startShakeDetection()
    vandalismDetector?.start()
    simCardMonitor?.startMonitoring()
  }

  /**
   * Stop patrol mode - disables all monitoring and clears active patrol.
   */
  fun stopPatrolMode() {
    // Stops monitoring and forgets the patrol, but leaves GPS tracking and queued operations
    // untouched.
    stopShakeDetection()
    vandalismDetector?.stop()
    simCardMonitor?.stopMonitoring()
    activePatrolId = null
    mmkv.removeValueForKey("active_patrol_id")
  }

  /**
   * Get the active patrol ID.
   */
  fun getActivePatrolId(): String? = activePatrolId

  // ========== Failed Operations ==========

  /**
   * Retry a permanently failed operation.
   * Resets its status to PENDING and triggers immediate sync if online.
   * @return true if the operation was found and reset, false otherwise
   */
  suspend fun retryPermanentOperation(operationId: String): Boolean {
    // Matches on the "id" entry of each map and returns false when nothing matches. The reset is
    // done without the sync mutex, and the sync that follows waits on the mutex, so this returns
    // only after that patrol sync finishes.
    val permanentOps = getQueueStorage().getPermanentOperations()
    val operation = permanentOps.firstOrNull { (it as Map<*, *>)["id"] == operationId }
        as? Map<*, *> ?: return false

    getQueueStorage().markStatus(operationId, "PENDING")
    Log.d(TAG, "Reset permanent operation $operationId to PENDING for retry")

    if (isOnline()) {
      val patrolId = operation["patrolId"] as? String
      // Without a patrolId in the operation, or while offline, the operation stays PENDING until a
      // later sync.
      if (patrolId != null) {
        syncPatrolInternal(patrolId)
      }
    }

    return true
  }

  // ========== Clear / Reset Operations ==========

  /**
   * Clear all patrol data for a specific patrol ID.
   * Removes cached data, visits, pending entries, GPS buffer, checkpoint cache,
   * queue operations, and media uploads for the given patrol.
   * Stops GPS tracking if the patrol is the active one.
   */
  fun clearPatrol(patrolId: String) {
    // Removes the patrol's cached keys, queue operations and media uploads right away. It keeps
    // activePatrolId and patrol mode, even when the cleared patrol is the active one.
    Log.d(TAG, "Clearing patrol data for $patrolId")

    // Remove patrol-specific cached data
    mmkv.remove(PatrolSyncConstants.PatrolKeys.patrolData(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.patrolVisits(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.gpsBuffer(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.checkpointCache(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.checkpointCacheTimestamp(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.patrolSyncStatus(patrolId))

    // Clear queue operations for this patrol
    val clearedOps = getQueueStorage().clearPatrolOperations(patrolId)
    Log.d(TAG, "Cleared $clearedOps queue operations for patrol $patrolId")

    // Clear media uploads for this patrol
    if (::mediaUploadManager.isInitialized) {
      val clearedUploads = getMediaUploadManager().clearPatrolUploadsBlocking(patrolId)
      Log.d(TAG, "Cleared $clearedUploads uploads for patrol $patrolId")
    }

    // Stop GPS tracking ONLY if this is the active patrol
    if (activePatrolId == patrolId) {
      // The GPS buffer and sequence keys are removed only after the suspending stop completes
      // inside the launched coroutine, so they may still exist when clearPatrol returns.
      if (gpsFacade?.isTracking() == true) {
        // Stopping keeps unsent points for a later start; a cleared patrol keeps none.
        scope.launch {
          gpsFacade?.stopTrackingSuspend()
          mmkv.remove(PatrolSyncConstants.GpsKeys.buffer(patrolId))
          mmkv.remove(PatrolSyncConstants.GpsKeys.sequence(patrolId))
        }
      }
    }

    Log.d(TAG, "Patrol $patrolId data cleared")
  }

  /**
   * Clear all module data. Stops GPS tracking and cancels background workers.
   * Resets everything to the initial state.
   */
  fun clearAllData() {
    // Clearing activePatrolId first means any alert raised while the monitors stop finds no patrol
    // and is not queued.
    Log.d(TAG, "Clearing all module data...")

    // Reset active patrol state
    activePatrolId = null

    // Stop all monitoring
    alertManager?.stopMonitoring()
    vandalismDetector?.stop()
    simCardMonitor?.stopMonitoring()

    // Stop GPS tracking if running
    gpsFacade?.let {
      if (it.isTracking()) {
        // Uses the non-suspending stop, then cleanup, both before any keys are removed.
        it.stopTracking()
        Log.d(TAG, "Stopped GPS tracking during clearAllData")
      }
      it.cleanup()
    }

    // Cancel background sync worker
    SyncWorker.cancel(context)
    Log.d(TAG, "Cancelled background sync worker")

    // Clear media uploads
    if (::mediaUploadManager.isInitialized) {
      getMediaUploadManager().clearAll()
    }

    // Clear all sync-related MMKV keys
    val allKeys = mmkv.allKeys() ?: emptyArray()

    // Clear the queue
    mmkv.remove("sync_queue")
    mmkv.remove("background_sync_enabled")
    mmkv.remove("active_patrol_id")
    defaultMmkv.remove("sync_lock_timestamp")
    mmkv.remove("last_background_sync")

    // Clear all patrol-specific data
    val patrolKeys = allKeys.filter { key ->
      key.startsWith("patrol.") ||
      key.startsWith("dictionary.") ||
      key.startsWith("gps.")
    }
    for (key in patrolKeys) {
      mmkv.remove(key)
    }

    // Logs the size of the full snapshot, not the number removed. For example, 40 keys with 12
    // matching prefixes logs 40.
    Log.d(TAG, "Cleared ${allKeys.size} keys from MMKV")

    // Reset syncing state
    isSyncing.set(false)

    Log.d(TAG, "All module data cleared")
  }
}
