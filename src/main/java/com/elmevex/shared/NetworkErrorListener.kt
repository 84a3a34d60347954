package com.elmevex.shared

/**
 * Told when a request gives up on a network error.
 */
fun interface NetworkErrorListener {
    /**
     * A fun interface, so a plain lambda can serve as the listener.
     */
    fun onNetworkError()
}
