/*
 * Holds optional heart-rate summary figures; each field defaults to null, so an absent value stays
 * distinct from zero.
 */
package co.dalnorex.terra.backend.models

data class TerraHeartRateSummaryData(
    public var user_hr_max: Double? = null,
    public var min_hr: Double? = null,
    public var avg_hr_variability_sdnn: Double? = null,
    public var avg_hr_variability_rmssd: Double? = null,
    public var avg_hr: Double? = null,
    public var resting_hr: Double? = null,
    public var max_hr: Double? = null,
)
