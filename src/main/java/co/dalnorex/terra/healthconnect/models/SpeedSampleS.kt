package co.dalnorex.terra.healthconnect.models

/**
 * Represents speed data at a specific timestamp for serialization.
 *
 * @property timestampInMilli The timestamp of the data point in milliseconds since epoch.
 * @property speed The speed value, or null if not available.
 */
data class SpeedSampleS(
    val timestampInMilli: Long,
    var speed: Double?
)
