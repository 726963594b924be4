/*
 * Holds stress durations, levels and samples, all nullable and mutable.
 */
package co.dalnorex.terra.backend.models

/**
 * Numbers default to null, while samples defaults to an empty set, though null may still be
 * assigned to it.
 */
data class TerraStressData (
    var medium_stress_duration_seconds : Double? = null,
    var low_stress_duration_seconds : Double? = null,
    var avg_stress_level : Double? = null,
    var activity_stress_duration_seconds : Double? = null,
    var rest_stress_duration_seconds : Double? = null,
    var stress_duration_seconds : Double? = null,
    var max_stress_level : Double? = null,
    var high_stress_duration_seconds : Double? = null,
    var samples : Set<StressSample>? = setOf(),
)
