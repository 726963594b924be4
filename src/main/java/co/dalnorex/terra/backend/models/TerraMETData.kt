/*
 * Holds MET activity summary figures as mutable, nullable fields.
 */
package co.dalnorex.terra.backend.models

/**
 * Only samples defaults to an empty set, and every other field starts as null.
 */
data class TerraMETData (
    var num_moderate_intensity_minutes: Double? = null,
    var num_low_intensity_minutes: Double? = null,
    var avg_level: Double? = null,
    var samples: Set<METSample>? = emptySet(),
    var num_high_intensity_minutes: Double? = null,
    var num_inactive_minutes: Double? = null
)
