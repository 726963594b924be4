/*
 * Holds two hydration sample sets, empty by default, and a nullable water_consumption_ml figure.
 */
package co.dalnorex.terra.backend.models

data class TerraHydrationData(
    public var hydration_level: Set<HydrationLevelSample>? = setOf(),
    public var hydration_kg: Set<HydrationMeasurementSample>? = setOf(),
    public var water_consumption_ml: Double? = null,
)
