package com.elmevex.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.elmevex.shared.PatrolHttpClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Manages server connectivity by validating the server API via health check.
 *
 * The manager starts in the online state. The server is probed when a network
 * becomes available, when the network transport changes and when a network is lost
 * while another one remains, to determine offline state.
 *
 * All callback invocations are routed through the [listener].
 */
class NetworkConnectivityManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val httpClientProvider: () -> PatrolHttpClient?,
    private val listener: NetworkConnectivityListener
) {
    interface NetworkConnectivityListener {
        fun onConnectivityChanged(isOnline: Boolean)
        fun onNetworkRecovered()
        fun onNetworkTransportChanged()
    }

    companion object {
        private const val TAG = "ElmeVex"
    }

    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // Internal connectivity state based on health check results (not just network interface)
    @Volatile
    var isOnline = true
        private set

    // Guard against concurrent health checks from onCapabilitiesChanged
    private val isHealthCheckInProgress = AtomicBoolean(false)

    // Guard against double-registration of the NetworkCallback
    private val isRegistered = AtomicBoolean(false)

    /**
     * Mark the SDK as offline after a network error.
     */
    fun handleNetworkError() {
        // Already offline: returns without notifying, so repeated errors produce one callback.
        if (!isOnline) return
        Log.w(TAG, "Network error detected - marking as offline")
        isOnline = false
        listener.onConnectivityChanged(false)
    }

    /**
     * Perform a health check against the server and update connectivity state.
     * Returns true if server is reachable, false otherwise.
     */
    suspend fun checkConnectivity(): Boolean {
        val httpClient = httpClientProvider()
        // With no client available the server is treated as unreachable.
        val reachable = httpClient?.healthCheck() ?: false

        // Listener fires only when the state actually flips, so repeated checks with the same
        // result stay silent.
        if (reachable && !isOnline) {
            isOnline = true
            listener.onConnectivityChanged(true)
        } else if (!reachable && isOnline) {
            isOnline = false
            listener.onConnectivityChanged(false)
        }
        return reachable
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Track the last known transport set to detect actual WiFi<->Cellular switches
        private var lastTransportWifi = false
        private var lastTransportCellular = false

        override fun onAvailable(network: Network) {
            scope.launch {
                // Captured before the health check so onNetworkRecovered fires only on an
                // offline-to-online transition, not on every onAvailable.
                val wasOffline = !isOnline
                // A missing client counts as reachable here, unlike checkConnectivity, so no
                // client never blocks going online on a new network.
                val reachable = httpClientProvider()?.healthCheck() ?: true
                if (reachable) {
                    isOnline = true
                    // Reported even when already online, so listeners can get repeated true
                    // notifications.
                    listener.onConnectivityChanged(true)
                    if (wasOffline) {
                        listener.onNetworkRecovered()
                    }
                } else {
                    // Interface is up but server is unreachable
                    Log.w(TAG, "Network available but server unreachable")
                    isOnline = false
                    listener.onConnectivityChanged(false)
                }
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

            // Only re-verify when the actual transport set changes (not on every capability flap)
            val transportChanged = hasWifi != lastTransportWifi || hasCellular != lastTransportCellular
            // Debounce: only start a health check if none is already in progress
            if (transportChanged && isOnline && isHealthCheckInProgress.compareAndSet(false, true)) {
                Log.d(TAG, "Network transport changed: WiFi=$hasWifi, Cellular=$hasCellular")
                // Recorded before the check finishes, so the same transport set does not trigger a
                // second check on the next capability update.
                lastTransportWifi = hasWifi
                lastTransportCellular = hasCellular

                scope.launch {
                    try {
                        val reachable = httpClientProvider()?.healthCheck() ?: true
                        if (reachable) {
                            Log.d(TAG, "Health check passed after transport change")
                            listener.onNetworkTransportChanged()
                        } else {
                            Log.w(TAG, "Server unreachable after transport change")
                            isOnline = false
                            listener.onConnectivityChanged(false)
                        }
                    } finally {
                        // Released in finally so a thrown health check cannot leave the guard
                        // stuck and block every later transport check.
                        isHealthCheckInProgress.set(false)
                    }
                }
            } else if (transportChanged) {
                // Update tracking state even when offline or a health check is already running
                lastTransportWifi = hasWifi
                lastTransportCellular = hasCellular
            }
        }

        override fun onLost(network: Network) {
            // Check if there are other networks still available
            val activeNetworks = connectivityManager.allNetworks
            // The lost network may still be listed, so it is excluded; only networks reporting the
            // internet capability count.
            val hasOtherNetwork = activeNetworks.any { net ->
                if (net == network) return@any false
                val caps = connectivityManager.getNetworkCapabilities(net)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            }

            if (!hasOtherNetwork) {
                // No other network available - mark offline immediately
                isOnline = false
                listener.onConnectivityChanged(false)
            } else {
                // Another network is available; verify server is reachable
                scope.launch {
                    val wasOffline = !isOnline
                    val reachable = httpClientProvider()?.healthCheck() ?: true
                    if (reachable) {
                        isOnline = true
                        listener.onConnectivityChanged(true)
                        if (wasOffline) {
                            listener.onNetworkRecovered()
                        }
                    } else {
                        isOnline = false
                        listener.onConnectivityChanged(false)
                    }
                }
            }
        }
    }

    /**
     * Register the network callback. Guarded against double-registration.
     */
    fun register() {
        // Only the first caller past this gate registers; later calls return until unregister
        // clears the flag.
        if (!isRegistered.compareAndSet(false, true)) {
            Log.d(TAG, "Network callback already registered, skipping")
            return
        }
        // Only networks with the internet capability are requested, so onAvailable and onLost
        // apply to those networks.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        Log.d(TAG, "Network callback registered")
    }

    /**
     * Unregister the network callback. Guarded against double-unregistration.
     */
    fun unregister() {
        // Cleared before the platform call, so a concurrent register may proceed while
        // unregistering is in progress.
        if (!isRegistered.compareAndSet(true, false)) return
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            Log.d(TAG, "Network callback unregistered")
        } catch (e: Exception) {
            // Unregistering failed; reset flag
            isRegistered.set(false)
        }
    }
}
