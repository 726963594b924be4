/*
 * Pairs a nullable percentage with a nullable timestamp string, both null by default.
 */
package co.dalnorex.terra.backend.models

data class OxygenSaturationSample(
    var percentage: Double? = null,
    var timestamp: String? = null
)
