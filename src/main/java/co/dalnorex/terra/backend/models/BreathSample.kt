/*
 * Holds one timestamped breaths-per-minute value; both fields default null.
 */
package co.dalnorex.terra.backend.models

data class BreathSample(
    var timestamp: String? = null,
    var breaths_per_min: Double? = null,
)
