package com.elmevex.shake

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import com.elmevex.shared.PatrolSyncConstants.Shake
import kotlin.math.sqrt

/**
 * Raises the shake alarm from the accelerometer.
 *
 * Gravity is filtered out of each sample; one shake is a rise of the remaining magnitude to
 * [Shake.PEAK_THRESHOLD_MS2] followed by a fall below [Shake.RELEASE_THRESHOLD_MS2].
 * [Shake.REQUIRED_PEAKS] shakes, each 200-700 ms after the one before and all within
 * [Shake.WINDOW_MS], make one alarm. [onAlert] returns null when no alarm went out (no active
 * patrol); onAlertSent is emitted only when it did.
 */
class AlertManager(
    context: Context,
    private val onAlert: (longitude: Double?, latitude: Double?) -> Unit?,
    private val eventEmitter: (eventName: String, params: Map<String, Any?>) -> Unit,
) : SensorEventListener {

    companion object {
        private const val TAG = "ElmeVex"
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * May be null. The alarm then goes out without coordinates.
     */
    private var locationProvider: (() -> Pair<Double, Double>?)? = null

    @Volatile
    private var monitoring = false

    // Detection state
    private val gravity = FloatArray(3)
    private var inPeak = false
    private var peakStartTime = 0L
    private var shakeCount = 0
    private var firstShakeTime = 0L
    private var lastShakeTime = 0L

    fun setLocationProvider(provider: () -> Pair<Double, Double>?) {
        locationProvider = provider
    }

    /**
     * Calling this while already monitoring does nothing. Without an accelerometer, monitoring
     * stays off and isMonitoring() returns false.
     */
    fun startMonitoring() {
        if (monitoring) return
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            Log.w(TAG, "AlertManager: No accelerometer available")
            return
        }
        // Clears state left by an earlier session so stale peaks are not counted.
        reset()
        sensorManager.registerListener(this, accelerometer, Shake.SAMPLING_PERIOD_US)
        monitoring = true
        Log.d(TAG, "AlertManager: Started")
    }

    fun stopMonitoring() {
        if (!monitoring) return
        sensorManager.unregisterListener(this)
        monitoring = false
        reset()
        Log.d(TAG, "AlertManager: Stopped")
    }

    fun isMonitoring(): Boolean = monitoring

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

        var sum = 0f
        for (i in 0..2) {
            // Computes g = α·g + (1−α)·x, then linear = x − g. The magnitude is the length of the
            // linear vector over all three axes.
            gravity[i] = Shake.GRAVITY_FILTER_ALPHA * gravity[i] + (1 - Shake.GRAVITY_FILTER_ALPHA) * event.values[i]
            val linear = event.values[i] - gravity[i]
            sum += linear * linear
        }
        val magnitude = sqrt(sum)
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so shake intervals
        // cannot go negative.
        val now = SystemClock.elapsedRealtime()

        // Hysteresis: a peak starts at PEAK_THRESHOLD and ends only below RELEASE_THRESHOLD. The
        // shake is timed from the peak's start, not its release.
        if (!inPeak) {
            if (magnitude >= Shake.PEAK_THRESHOLD_MS2) {
                inPeak = true
                peakStartTime = now
            }
        } else if (magnitude < Shake.RELEASE_THRESHOLD_MS2) {
            inPeak = false
            onShake(peakStartTime)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun onShake(time: Long) {
        if (shakeCount > 0) {
            val interval = time - lastShakeTime
            // A peak sooner than the minimum interval belongs to the shake before it.
            if (interval < Shake.PEAK_MIN_INTERVAL_MS) return
            // Too slow, or past the window: this shake starts a new series.
            if (interval > Shake.PEAK_MAX_INTERVAL_MS || time - firstShakeTime > Shake.WINDOW_MS) {
                shakeCount = 0
            }
        }
        // A series is timed from its first shake, which WINDOW_MS is measured against.
        if (shakeCount == 0) firstShakeTime = time
        lastShakeTime = time
        shakeCount++

        if (shakeCount >= Shake.REQUIRED_PEAKS) {
            // Resets after an alarm, so the next alarm needs a full new series.
            shakeCount = 0
            Log.d(TAG, "AlertManager: Shake detected")
            raiseAlarm()
        }
    }

    private fun raiseAlarm() {
        // onShakeDetected goes out on every detected series, including when there is no active
        // patrol.
        eventEmitter("onShakeDetected", emptyMap())
        val location = locationProvider?.invoke()
        // A null result means no alarm was sent, so onAlertSent is skipped.
        onAlert(location?.first, location?.second) ?: return
        val params = mutableMapOf<String, Any?>("alertType" to "ALARM")
        // Coordinates are included only when the provider returned a fix.
        location?.let { params["longitude"] = it.first; params["latitude"] = it.second }
        eventEmitter("onAlertSent", params)
    }

    private fun reset() {
        gravity.fill(0f)
        inPeak = false
        peakStartTime = 0L
        shakeCount = 0
        firstShakeTime = 0L
        lastShakeTime = 0L
    }
}
