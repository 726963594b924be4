/*
 * Mutable holder for snoring totals and samples; all fields are nullable, and samples default to
 * empty.
 */
package co.dalnorex.terra.backend.models

data class TerraSnoringData(
    var num_snoring_events: Double? = null,
    var samples : Set<SnoringSample>? = setOf(),
    var end_time : String? = null,
    var start_time : String? = null,
    var total_snoring_duration_seconds : Double? = null
)
