/*
 * Holds a nullable wattage, timestamp string and timer duration, all null by default.
 */
package co.dalnorex.terra.backend.models

data class PowerSample(
    var watts: Double? = null,
    var timestamp: String? = null,
    var timer_duration_seconds: Double? = null
)
