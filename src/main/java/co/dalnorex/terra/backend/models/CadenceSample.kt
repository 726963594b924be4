/*
 * Holds one timestamped cadence value in rpm; both fields default null.
 */
package co.dalnorex.terra.backend.models

data class CadenceSample(
    var timestamp: String? = null,
    var cadence_rpm: Double? = null,
)
