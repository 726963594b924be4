package co.dalnorex.terra.backend.models

/**
 * Each sample set defaults to empty, like the other sample sets of a body entry.
 */
data class TerraTemperatureData(
    var body_temperature_samples: Set<TemperatureSample>? = setOf(),
    var ambient_temperature_samples: Set<TemperatureSample>? = setOf(),
    var skin_temperature_samples: Set<TemperatureSample>? = setOf(),
)
