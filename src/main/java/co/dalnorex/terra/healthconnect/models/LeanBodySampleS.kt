/*
 * Holds one lean body mass reading, where both the timestamp and the mass may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class LeanBodySampleS(
    val timestampInMilli: Long?,
    val leanBodyMass: Double?
)
