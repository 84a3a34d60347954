/*
 * Holds the app in the foreground with an ongoing, low-importance notification while GPS tracking
 * runs. A start intent promotes the service with the location service type, and a stop intent
 * removes the notification and ends the service. The start intent's patrol id is only logged, and
 * a null or unknown action does nothing.
 */
package com.elmevex.gps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.elmevex.shared.PatrolSyncConstants.GpsService

/**
 * Foreground service that keeps the app alive as a location service while a patrol is tracked.
 * GpsFacade starts it with [GpsService.ACTION_START] and stops it with [GpsService.ACTION_STOP];
 * location updates themselves come from GpsTrackingManager.
 */
class GpsTrackingService : Service() {

    companion object {
        private const val TAG = "ElmeVex"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            GpsService.ACTION_START -> {
                val patrolId = intent.getStringExtra(GpsService.EXTRA_PATROL_ID)
                // From Android Q the location type is passed so the foreground service may use
                // location; earlier versions take 0.
                ServiceCompat.startForeground(
                    this,
                    GpsService.NOTIFICATION_ID,
                    buildNotification(),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
                )
                Log.d(TAG, "GpsTrackingService: foreground for patrol $patrolId")
            }
            GpsService.ACTION_STOP -> {
                // STOP_FOREGROUND_REMOVE drops the notification along with the foreground state;
                // stopSelf then ends the service itself.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
                Log.d(TAG, "GpsTrackingService: stopped")
            }
        }
        // START_NOT_STICKY: if the system kills the process, the service isn't recreated until a
        // new start intent arrives.
        return START_NOT_STICKY
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification() =
        NotificationCompat.Builder(this, createChannel())
            .setContentTitle(GpsService.NOTIFICATION_TITLE)
            .setContentText(GpsService.NOTIFICATION_TEXT)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

    private fun createChannel(): String {
        // Channels exist only from Android O. Creating a channel whose id already exists adds no
        // second channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                GpsService.CHANNEL_ID,
                GpsService.NOTIFICATION_TITLE,
                NotificationManager.IMPORTANCE_LOW,
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        return GpsService.CHANNEL_ID
    }
}
