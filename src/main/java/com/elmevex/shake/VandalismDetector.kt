package com.elmevex.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Detects a fall-impact-rest pattern using the accelerometer.
 *
 *   1. Free-fall: magnitude drops well below 1g for a bounded duration
 *   2. Impact: a sharp spike above ~6g shortly after the free-fall ends
 *   3. Rest: magnitude stays close to gravity for a while after the impact
 *
 * Samples are requested every [SAMPLING_PERIOD_US] microseconds (~100 Hz).
 */
class VandalismDetector(
    private val sensorManager: SensorManager,
    private val onVandalismDetected: () -> Unit,
) : SensorEventListener {

    companion object {
        private const val TAG = "ElmeVex"

        private const val FREE_FALL_THRESHOLD = 4.5f       // m/s² — well below 1g (9.8)
        private const val FREE_FALL_MIN_DURATION = 150L     // ms — free fall must last at least this long
        private const val FREE_FALL_MAX_DURATION = 600L     // ms — upper bound for a free fall

        private const val IMPACT_THRESHOLD = 60.0f          // m/s² — spike above ~6g
        private const val IMPACT_WINDOW = 500L              // ms — impact must follow free-fall within this window

        private const val REST_NET_THRESHOLD = 2.0f         // m/s² — net magnitude (|mag - gravity|) below this counts as "at rest"
        private const val REST_MIN_DURATION = 500L          // ms — phone must stay at rest this long after impact
        private const val REST_CONFIRM_TIMEOUT = 2000L      // ms — total time allowed from impact to confirmed rest

        private const val COOLDOWN = 30_000L                // ms — one alert per 30s window
        private const val GRAVITY = SensorManager.GRAVITY_EARTH  // 9.80665 m/s²
        private const val SAMPLING_PERIOD_US = 10_000       // ~100 Hz
    }

    // Detection state machine
    private var inFreeFall = false
    private var freeFallStartTime = 0L
    private var freeFallEndTime = 0L
    private var waitingForImpact = false
    private var confirmingRest = false
    private var impactTime = 0L
    private var restStartTime = 0L
    private var lastAlertTime = 0L

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

        val ax = event.values[0]
        val ay = event.values[1]
        val az = event.values[2]
        val magnitude = sqrt(ax * ax + ay * ay + az * az)
        // Wall-clock time, so a clock change mid-sequence can stretch or shrink every phase
        // duration and the cooldown.
        val now = System.currentTimeMillis()

        // --- Phase 3: Rest confirmation after impact ---
        // Checked first so that confirming rest samples are not fed back into fall detection.
        if (confirmingRest) {
            handleRestConfirmation(magnitude, now)
            return
        }

        // --- Phase 1: Free-fall detection ---
        if (magnitude < FREE_FALL_THRESHOLD) {
            // Only the first low sample starts the timer; later low samples extend the same fall
            // instead of restarting it.
            if (!inFreeFall) {
                inFreeFall = true
                freeFallStartTime = now
                // A new fall discards any impact wait left from an earlier fall.
                waitingForImpact = false
            }
        } else {
            if (inFreeFall) {
                val duration = now - freeFallStartTime
                inFreeFall = false
                // Inclusive bounds: at 100 Hz, a fall of 150 ms needs about 15 consecutive low
                // samples; a fall over 600 ms is dropped as not a drop.
                if (duration in FREE_FALL_MIN_DURATION..FREE_FALL_MAX_DURATION) {
                    Log.d(TAG, "VandalismDetector: Free-fall detected (${duration}ms)")
                    freeFallEndTime = now
                    waitingForImpact = true
                }
            }
        }

        // --- Phase 2: Impact after free-fall ---
        if (waitingForImpact) {
            // The window starts when the fall ends, so an impact 500 ms later still counts but 501
            // ms does not.
            if (now - freeFallEndTime > IMPACT_WINDOW) {
                waitingForImpact = false
                Log.d(TAG, "VandalismDetector: Impact window expired")
            } else if (magnitude > IMPACT_THRESHOLD) {
                Log.d(
                    TAG,
                    "VandalismDetector: Impact (mag=${magnitude}m/s²), confirming rest",
                )
                waitingForImpact = false
                inFreeFall = false
                confirmingRest = true
                impactTime = now
                // Zero means no rest sample seen yet; the rest phase relies on this sentinel.
                restStartTime = 0L
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun handleRestConfirmation(magnitude: Float, now: Long) {
        // The timeout runs from impact, so resting needs to begin within roughly 1500 ms of it to
        // reach the 500 ms minimum.
        if (now - impactTime > REST_CONFIRM_TIMEOUT) {
            Log.d(TAG, "VandalismDetector: Rest confirmation timed out")
            reset()
            return
        }

        // About 7.8 to 11.8 m/s² counts as resting, regardless of orientation.
        val netForce = abs(magnitude - GRAVITY)
        if (netForce < REST_NET_THRESHOLD) {
            if (restStartTime == 0L) {
                // The first resting sample only starts the timer; confirmation needs a later
                // sample at least 500 ms after it.
                restStartTime = now
            } else if (now - restStartTime >= REST_MIN_DURATION) {
                // Phone has been resting for long enough after impact — VANDALISM confirmed
                reset()
                // lastAlertTime starts at 0, so the first confirmed sequence always alerts.
                if (now - lastAlertTime >= COOLDOWN) {
                    lastAlertTime = now
                    Log.d(TAG, "VandalismDetector: VANDALISM detected!")
                    // Posted to the main thread so the callback never runs on the sensor delivery
                    // thread.
                    mainHandler.post { onVandalismDetected() }
                } else {
                    Log.d(TAG, "VandalismDetector: Cooldown active, skipping alert")
                }
            }
        } else {
            // Movement detected — not at rest yet, reset rest timer
            restStartTime = 0L
        }
    }

    private fun reset() {
        inFreeFall = false
        freeFallStartTime = 0L
        freeFallEndTime = 0L
        waitingForImpact = false
        confirmingRest = false
        impactTime = 0L
        restStartTime = 0L
    }

    fun start() {
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            Log.w(TAG, "VandalismDetector: No accelerometer available")
            return
        }
        sensorManager.registerListener(this, accelerometer, SAMPLING_PERIOD_US)
        Log.d(TAG, "VandalismDetector: Started")
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        // Clearing state keeps a half-finished sequence from carrying over into the next start.
        reset()
        Log.d(TAG, "VandalismDetector: Stopped")
    }
}
