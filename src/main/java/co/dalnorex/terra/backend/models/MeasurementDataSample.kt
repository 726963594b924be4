/*
 * Holds one measurement record of optional values tagged with a measurement time string.
 */
package co.dalnorex.terra.backend.models

/**
 * Every property is a nullable var that defaults to null, so a record may carry any subset.
 * Equality and hashCode use all of them, so changing a sample after placing it in a hash set or
 * map breaks lookups.
 */
data class MeasurementDataSample(
    var measurement_time: String? = null,
    var BMI: Double? = null,
    var BMR: Double? = null,
    var RMR: Double? = null,
    var estimated_fitness_age: Int? = null,
    var skin_fold_mm: Double? = null,
    var fat_percentage: Double? = null,
    var weight_kg: Double? = null,
    var height_cm: Double? = null,
    var bone_mass_g: Double? = null,
    var muscle_mass_g: Double? = null,
    var lean_mass_g: Double? = null,
    var water_percentage: Double? = null,
    var urine_colour: String? = null,
    var insulin_units: Double? = null,
    var insulin_type: String? = null,
)
