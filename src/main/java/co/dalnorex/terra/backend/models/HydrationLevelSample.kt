/*
 * Pairs a nullable timestamp with a nullable hydration_level value; both default to null.
 */
package co.dalnorex.terra.backend.models

data class HydrationLevelSample (
    var timestamp: String? = null,
    var hydration_level: Double? = null
)
