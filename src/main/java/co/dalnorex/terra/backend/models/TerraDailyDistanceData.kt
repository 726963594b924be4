/*
 * Holds a day's distance figures: numeric fields default to null, while swimming, elevation and
 * detailed default to empty instances.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyDistanceData(
    var floors_climbed: Double? = null,
    var swimming: TerraSwimmingData? = TerraSwimmingData(),
    var elevation: TerraElevationData? = TerraElevationData(),
    var distance_meters: Double? = null,
    var steps: Double? = null,
    var detailed: TerraDistanceDetailedData? = TerraDistanceDetailedData()
)
