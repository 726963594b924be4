/*
 * Holds one power reading in watts, where both the value and the millisecond timestamp may be
 * null.
 */
package co.dalnorex.terra.healthconnect.models

data class PowerSampleS(
    val watt: Double?,
    val timestampInMilli: Long?
)
