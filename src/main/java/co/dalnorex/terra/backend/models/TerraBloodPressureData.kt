/*
 * Holds blood pressure samples; defaults to an empty set, though null is allowed.
 */
package co.dalnorex.terra.backend.models

data class TerraBloodPressureData(
    var blood_pressure_samples : Set<BloodPressureSample>? = emptySet()
)
