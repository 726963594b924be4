/*
 * One distance reading in metres, stamped in milliseconds.
 */
package co.dalnorex.terra.healthconnect.models

/**
 * As a data class, equal readings collapse in a Set.
 */
data class DistanceSampleS(
    val timestampInMilli: Long,
    var distanceM: Double?
)
