package co.dalnorex.terra.backend.models

/**
 * Watt values default to null while samples default empty; equal samples collapse in the Set.
 */
data class TerraPowerData (

    // Average power in watts during exercise or activity.
    var avg_watts: Double? = null,
    // List of power samples during exercise or activity in watts.
    var power_samples: Set<PowerSample>? = emptySet(),
    // Max power in watts reached during exercise or activity.
    var max_watts: Double? = null
)
