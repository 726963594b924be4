package co.dalnorex.terra.healthconnect.models

/**
 * Represents a sleep stage sample for serialization.
 *
 * @property stage The sleep stage.
 * @property startTimestampInMilli The start timestamp of the sample in milliseconds since epoch.
 * @property endTimestampInMilli The end timestamp of the sample in milliseconds since epoch.
 */
data class SleepSampleS(
    var stage: String,
    var startTimestampInMilli: Long,
    var endTimestampInMilli: Long
)
