/*
 * Holds a cadence value and its timestamp, both nullable, with cadence listed first.
 */
package co.dalnorex.terra.healthconnect.models

data class CadenceSampleS (
    val cadence: Double?,
    val timestampInMilli: Long?
)
