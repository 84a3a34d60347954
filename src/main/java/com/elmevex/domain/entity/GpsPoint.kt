/*
 * Immutable GPS sample; toMap turns it into a string-keyed map whose keys match the property
 * names, with the coordinates list placed in unchanged.
 */
package com.elmevex.domain.entity

data class GpsPoint(
    val coordinates: List<Double>,
    val timestamp: Long,
    val accuracy: Float,
    val altitude: Double,
    val speed: Float,
    val sequence: Long
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "coordinates" to coordinates,
        "timestamp"   to timestamp,
        "accuracy"    to accuracy,
        "altitude"    to altitude,
        "speed"       to speed,
        "sequence"    to sequence
    )
}
