package com.elmevex.core

/**
 * Hands a facade event to the JS side.
 */
fun interface EventEmitter {
  /**
   * A fun interface, so a lambda taking the name and params works.
   */
  fun emit(eventName: String, params: Map<String, Any?>)
}
