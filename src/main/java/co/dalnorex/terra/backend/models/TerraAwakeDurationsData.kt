/*
 * Mutable holder for awake-period figures: counts of events and durations in seconds, each
 * nullable and defaulting to null.
 */
package co.dalnorex.terra.backend.models

data class TerraAwakeDurationsData(
    var num_out_of_bed_events: Double? = null,
    var num_wakeup_events: Double? = null,
    var duration_after_wakeup_seconds: Double? = null,
    var waso: Double? = null,
    var duration_before_sleeping_seconds: Double? = null,
    var duration_long_interruption_seconds: Double? = null,
    var duration_awake_state_seconds: Double? = null,
    var duration_short_interruption_seconds: Double? = null
)
