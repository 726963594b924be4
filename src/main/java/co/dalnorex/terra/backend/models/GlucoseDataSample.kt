/*
 * Holds one glucose reading whose fields are all nullable and default to null.
 */
package co.dalnorex.terra.backend.models

data class GlucoseDataSample (
    var timestamp: String? = null,
    var blood_glucose_mg_per_dL: Double? = null,
    var glucose_level_flag: Int? = null
) {
    /**
     * Falls back to 0.0 when blood_glucose_mg_per_dL is null, so a missing reading reads as zero.
     */
    val glucoseValue: Double
        get() = blood_glucose_mg_per_dL ?: 0.0
}
