/*
 * Holds one height reading, where both the timestamp and the height value may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class HeightSampleS(
    val timestampInMilli: Long?,
    val height: Double?
)
