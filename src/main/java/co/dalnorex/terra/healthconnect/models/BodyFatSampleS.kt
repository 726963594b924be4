/*
 * Holds one body-fat value and its timestamp, either of which may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class BodyFatSampleS(
    val timestampInMilli: Long?,
    val bodyFat: Double?
)
