package co.dalnorex.terra.healthconnect.models

/**
 * Represents blood oxygen saturation (SpO2) data at a specific timestamp for serialization.
 *
 * @property Spo2Percentage The SpO2 percentage value, or null if not available.
 * @property timestampInMilli The timestamp of the data point in milliseconds since epoch, or null if not available.
 */
data class Spo2SampleS(
    var Spo2Percentage: Double?,
    var timestampInMilli: Long?
)
