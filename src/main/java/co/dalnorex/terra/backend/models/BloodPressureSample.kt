/*
 * Holds one timestamped diastolic and systolic reading; all fields default null.
 */
package co.dalnorex.terra.backend.models

data class BloodPressureSample(
    var timestamp: String? = null,
    var diastolic_bp: Double? = null,
    var systolic_bp: Double? = null,
)
