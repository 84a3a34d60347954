/*
 * Declares the native interface of the module registered as NAME, leaving every method abstract
 * for a subclass to implement. Methods marked isBlockingSynchronousMethod return their value
 * straight to JS and block the JS thread until they finish. The others are asynchronous: they
 * return void, or they hand back their result through a trailing Promise. Event subscription runs
 * through the addListener and removeListeners pair.
 */
package com.elmevex;

import I4.a_2;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Spec base for the "ElmeVex" module; the JS side calls the methods below by these exact
 * names and argument lists.
 */
public abstract class NativeElmeVexSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JS looks the module up by this string through getName, so renaming it breaks that lookup.
   */
  public static final String NAME = "ElmeVex";

  public NativeElmeVexSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  // Lifecycle
  @ReactMethod
  @a_2
  public abstract void startPatrolMode(String patrolId);

  @ReactMethod
  @a_2
  public abstract void stopPatrolMode();

  /**
   * Synchronous calls block the JS thread, so implementations need to return quickly.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract String getActivePatrolId();

  // Shake
  @ReactMethod
  @a_2
  public abstract void startShakeDetection();

  @ReactMethod
  @a_2
  public abstract void stopShakeDetection();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean isShakeDetectionActive();

  // GPS
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean startGpsTracking(String patrolId);

  @ReactMethod
  @a_2
  public abstract void stopGpsTracking();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean isGpsTracking();

  /**
   * The count is typed double because JS numbers map to Java double across this bridge.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract double getGpsBufferSize();

  @ReactMethod
  @a_2
  public abstract void flushGpsBufferNow();

  // Sync
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean isSyncing();

  /**
   * The outcome reaches JS only through the Promise, which React Native requires to be the last
   * parameter.
   */
  @ReactMethod
  @a_2
  public abstract void syncPatrol(String patrolId, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract double getPatrolPendingCount(String patrolId);

  @ReactMethod
  @a_2
  public abstract void clearPatrol(String patrolId);

  @ReactMethod
  @a_2
  public abstract void clearAllData();

  // Event emitter
  @ReactMethod
  @a_2
  public abstract void addListener(String eventName);

  /**
   * NativeEventEmitter calls addListener and removeListeners when JS subscribes and unsubscribes;
   * count is a JS number, hence double.
   */
  @ReactMethod
  @a_2
  public abstract void removeListeners(double count);

  // Queue operations
  @ReactMethod
  @a_2
  public abstract void addWork(String id, String patrolId, String title, String description, String status, String plannedTime, String assignedTo, Promise promise);

  @ReactMethod
  @a_2
  public abstract void addIssue(String id, String patrolId, String type, String severity, String title, String description, String category, Promise promise);

  /**
   * value is the only numeric argument; timestamp and the other fields cross as strings.
   */
  @ReactMethod
  @a_2
  public abstract void addSensor(String id, String patrolId, String checkpointId, String type, String unit, String dangerLevel, double value, String timestamp, String deviceUuid, Promise promise);

  // Connectivity
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean isOnline();

  /**
   * Returns a map synchronously; toWritableMap in this package can build one from a Java Map.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract WritableMap getQueueStats();

  @ReactMethod
  @a_2
  public abstract void checkConnectivity(Promise promise);

  @ReactMethod
  @a_2
  public abstract void triggerSync();

  // Media
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract String queueMediaUpload(String id, String patrolId, String checkpointId, String filePath, String fileName, String mediaType, String metadataJson, String location);

  /**
   * The queue comes back as one String, not as a structured map.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract String getMediaQueue();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract String getMediaUploadStatus(String itemId);

  @ReactMethod
  @a_2
  public abstract void processMediaQueue();

  /**
   * Returns a count as a double, in the same way as clearCompletedMediaUploads below.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract double retryAllFailed(String patrolId);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract double clearCompletedMediaUploads();

  /**
   * The item to retry is chosen by its id, and the boolean result reaches JS synchronously.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean retryMediaUpload(String itemId);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean cancelMediaUpload(String itemId);

  // Misc
  @ReactMethod
  @a_2
  public abstract void addComment(String entityId, String entityType, String comment, Promise promise);

  /**
   * location is passed as a String, the same way as in queueMediaUpload.
   */
  @ReactMethod
  @a_2
  public abstract void visitCheckpoint(String checkpointId, String status, String comment, String patrolId, String location, Promise promise);

  @ReactMethod
  @a_2
  public abstract void resetSessionState();

  @ReactMethod
  @a_2
  public abstract void invalidateSession();

  /**
   * One boolean both turns background sync on and turns it off.
   */
  @ReactMethod
  @a_2
  public abstract void enableBackgroundSync(boolean enabled);

  /**
   * Synchronous, so the boolean result is available to JS right after the call.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract boolean cancelOperation(String operationId);

}
