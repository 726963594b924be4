/*
 * Pairs a nullable timestamp with a nullable hrv_sdnn value; both default to null.
 */
package co.dalnorex.terra.backend.models

data class HRVSampleSDNN (
    var timestamp: String? = null,
    var hrv_sdnn: Double? = null
)
