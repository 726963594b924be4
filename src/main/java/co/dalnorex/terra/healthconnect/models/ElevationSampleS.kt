/*
 * One elevation reading in metres, stamped in milliseconds.
 */
package co.dalnorex.terra.healthconnect.models

/**
 * elevationM may be null, so callers must check it.
 */
data class ElevationSampleS(
    val timestampInMilli: Long,
    var elevationM: Double?
)
