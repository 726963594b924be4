/*
 * Holds one elevation reading plus timestamp and timer duration, all nullable and defaulting to
 * null.
 */
package co.dalnorex.terra.backend.models

data class ElevationSample (
    var elev_meters: Double? = null,
    var timestamp: String? = null,
    var timer_duration_seconds: Double? = null
)
