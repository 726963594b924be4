/*
 * A Celsius temperature paired with a timestamp string, both null by default.
 */
package co.dalnorex.terra.backend.models

data class TemperatureSample(
    var temperature_celsius: Double? = null,
    var timestamp: String? = null,
)
