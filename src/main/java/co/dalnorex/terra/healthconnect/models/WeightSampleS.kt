package co.dalnorex.terra.healthconnect.models

/**
 * Represents weight data at a specific timestamp for serialization.
 *
 * @property timestampInMilli The timestamp of the data point in milliseconds since epoch, or null if not available.
 * @property weight The weight value, or null if not available.
 */
data class WeightSampleS(
    val timestampInMilli: Long?,
    val weight: Double?
)
