/*
 * Holds SPO2 samples, empty by default, with optional start and end times.
 */
package co.dalnorex.terra.backend.models

data class TerraOxygenSaturationData(
    var samples: Set<SPO2Sample>? = setOf(),
    var end_time: String ?= null,
    var start_time: String ?= null
)
