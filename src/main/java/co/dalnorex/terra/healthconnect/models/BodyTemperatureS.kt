/*
 * Holds one temperature value and its timestamp, either of which may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class BodyTemperatureS (
    val timestampInMilli: Long?,
    val temperature: Double?
)
