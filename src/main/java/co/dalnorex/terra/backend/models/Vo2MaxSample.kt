/*
 * Holds one timestamped VO2 max value; both fields default null.
 */
package co.dalnorex.terra.backend.models

data class Vo2MaxSample(
    var timestamp: String? = null,
    var vo2max_ml_per_min_per_kg: Double? = null,
)
