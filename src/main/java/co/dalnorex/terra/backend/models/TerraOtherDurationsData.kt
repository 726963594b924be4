package co.dalnorex.terra.backend.models

/**
 * Both durations are in seconds and null when the source omits them.
 */
data class TerraOtherDurationsData(
    /// Unmeasurable sleep duration in seconds
    var duration_unmeasurable_sleep_seconds: Double ?= null,
    /// Duration in bed in seconds
    var duration_in_bed_seconds: Double ?= null,
)
