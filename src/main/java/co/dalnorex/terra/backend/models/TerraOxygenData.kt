/*
 * Oxygen averages default to null, and both sample sets default to empty sets rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraOxygenData(
    var avg_saturation_percentage: Double ?= null,
    var vo2max_ml_per_min_per_kg: Double ?= null,
    var saturation_samples: Set<OxygenSaturationSample>? = setOf(),
    var vo2_samples: Set<Vo2MaxSample>? = setOf()
)
