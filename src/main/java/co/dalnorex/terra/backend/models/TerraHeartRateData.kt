/*
 * Groups summary and detailed heart rate data, each starting as an empty object rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraHeartRateData (

    var summary: TerraHeartRateSummaryData? = TerraHeartRateSummaryData(),
    var detailed: TerraHeartRateDetailedData? = TerraHeartRateDetailedData()

)
