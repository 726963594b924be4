/*
 * Pairs a nullable timestamp with a nullable hydration_kg value; both default to null.
 */
package co.dalnorex.terra.backend.models

data class HydrationMeasurementSample (
    var timestamp: String? = null,
    var hydration_kg: Double? = null,
)
