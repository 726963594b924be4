/*
 * Wraps a nullable set of lap samples that starts empty rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraLapData(
    public var laps: Set<LapSample>? = setOf(),
)
