/*
 * Holds three sample sets, each nullable but starting empty, so unset lists read as empty.
 */
package co.dalnorex.terra.backend.models

data class TerraHeartRateDetailedData(
    public var hrv_samples_sdnn: Set<HRVSampleSDNN>? = setOf(),
    public var hrv_samples_rmssd: Set<HRVSampleRMSSD>? = setOf(),
    public var hr_samples: Set<HRSample>? = setOf(),
)
