/*
 * Holds one timed position sample; coordinates default to an empty list, not null.
 */
package co.dalnorex.terra.backend.models

data class PositionSample(
    var timer_duration_seconds: Double? = null,
    var timestamp: String? = null,
    var coords_lat_lng_deg: List<Double>? = emptyList()
)
