/*
 * A single speed reading, with every field nullable and null by default; the speed is kept as a
 * String.
 */
package co.dalnorex.terra.backend.models

data class SpeedSample(
    var timestamp: String? = null,
    var speed_meters_per_seconds: String? = null,
    var timer_duration_seconds: Double? = null,
)
