/*
 * Groups sleep-stage durations, given in seconds, with a count of REM events for one sleep record.
 */
package co.dalnorex.terra.backend.models

/**
 * num_REM_events is a Double like the durations, and any field may stay null.
 */
data class TerraAsleepDurationData(
    var duration_deep_sleep_state_seconds: Double? = null,
    var duration_REM_sleep_state_seconds: Double? = null,
    var duration_asleep_state_seconds: Double? = null,
    var num_REM_events: Double? = null,
    var duration_light_sleep_state_seconds: Double? = null,
)
