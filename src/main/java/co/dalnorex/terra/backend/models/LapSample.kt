/*
 * Holds one lap record: optional start time, distance and calories.
 */
package co.dalnorex.terra.backend.models

data class LapSample(
    var start_time: String? = null,
    var distance_meters: Double? = null,
    var calories: Double? = null,
)
