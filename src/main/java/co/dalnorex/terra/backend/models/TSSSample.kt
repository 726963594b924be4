/*
 * Planned and actual values with their intensity factors, a method string and normalized power in
 * watts, all nullable.
 */
package co.dalnorex.terra.backend.models

data class TSSSample(
    var intensity_factor_planned: Double? = null,
    var intensity_factor_actual: Double? = null,
    var method: String? = null,
    var planned: Double? = null,
    var actual: Double? = null,
    var normalized_power_watts: Double? = null
)
