/*
 * Carries movement metrics as nullable doubles whose names state their units, plus cadence and
 * speed sample sets.
 */
package co.dalnorex.terra.backend.models

/**
 * All properties default, allowing no-argument construction; scalars start null, while sample sets
 * start empty yet still accept null.
 */
data class TerraMovementData (
    var normalized_speed_meters_per_second: Double? = null,
    var avg_torque_newton_meters: Double? = null,
    var avg_pace_minutes_per_kilometer: Double? = null,
    var max_pace_minutes_per_kilometer: Double? = null,
    var max_speed_meters_per_second : Double? = null,
    var avg_cadence_rpm : Double? = null,
    var max_cadence_rpm: Double? = null,
    var avg_velocity_meters_per_second: Double? = null,
    var max_torque_newton_meters: Double? = null,
    var avg_speed_meters_per_second: Double? = null,
    var max_velocity_meters_per_second: Double? = null,

    var cadence_samples: Set<CadenceSample>? = emptySet(),
    var speed_samples: Set<SpeedSample>? = emptySet(),
)
