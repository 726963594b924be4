/*
 * Mutable holder for activity figures, mostly durations in seconds, plus a set of activity level
 * samples; every field may be null.
 */
package co.dalnorex.terra.backend.models

/**
 * Every property defaults to null except the samples, which start as an empty set, so equal
 * samples collapse into a single entry.
 */
data class TerraActiveDurationsData(
    var activity_seconds: Double? = null,
    var low_intensity_seconds: Double? = null,
    var rest_seconds: Double? = null,
    var num_continuous_inactive_periods: Double? = null,
    var inactivity_seconds: Double? = null,
    var activity_levels_samples: Set<ActivityLevelSample>? = setOf(),
    var moderate_intensity_seconds: Double? = null,
    var vigorous_intensity_seconds: Double? = null
)
