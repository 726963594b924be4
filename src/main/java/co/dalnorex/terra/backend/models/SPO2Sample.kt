/*
 * Pairs a nullable timestamp and percentage, in the reverse order of OxygenSaturationSample's
 * constructor.
 */
package co.dalnorex.terra.backend.models

data class SPO2Sample(
    var timestamp: String? = null,
    var percentage: Double? = null
)
