/*
 * Holds heart readings for a body record; both sample collections are sets defaulting to empty, so
 * equal samples are kept once.
 */
package co.dalnorex.terra.backend.models

data class TerraBodyHeartData(
    var pulse_wave_velocity_samples: Set<PulseVelocitySample>? = emptySet(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var afib_classifications_samples: Set<AFidClassificationSample>? = emptySet()
)
