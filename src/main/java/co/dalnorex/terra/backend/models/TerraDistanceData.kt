/*
 * Pairs summary and detailed distance data, each defaulting to an empty instance instead of null.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceData(
    var summary: TerraDistanceSummaryData? = TerraDistanceSummaryData(),
    var detailed: TerraDistanceDetailedData? = TerraDistanceDetailedData()
)
