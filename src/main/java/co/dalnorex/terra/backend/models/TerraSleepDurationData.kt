/*
 * Sleep efficiency starts null, while the awake, other and asleep sections start as empty
 * instances rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepDurationData(
    var sleep_efficiency: Double? = null,
    var awake: TerraAwakeDurationsData? = TerraAwakeDurationsData(),
    var other: TerraOtherDurationsData? = TerraOtherDurationsData(),
    var asleep: TerraAsleepDurationData? = TerraAsleepDurationData(),
    var hypnogram_samples: Set<HypnogramSample>? = setOf(),
)
