/*
 * Holds elevation, distance and step sample sets, each empty by default rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceDetailedData(
    var elevation_samples: Set<ElevationSample>? = setOf(),
    var distance_samples: Set<DistanceSample>? = setOf(),
    var step_samples: Set<StepSample>? = setOf()
)
