/*
 * Pairs a nullable timestamp string with a nullable pulse wave velocity value.
 */
package co.dalnorex.terra.backend.models

data class PulseVelocitySample(
    var timestamp: String? = null,
    var pulse_wave_velocity_meters_per_second: Double? = null
)
