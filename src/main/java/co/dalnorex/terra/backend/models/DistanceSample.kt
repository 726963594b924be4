/*
 * Holds one timestamped distance in meters; both fields default null.
 */
package co.dalnorex.terra.backend.models

data class DistanceSample(
    var timestamp: String? = null,
    var distance_meters: Double? = null,
)
