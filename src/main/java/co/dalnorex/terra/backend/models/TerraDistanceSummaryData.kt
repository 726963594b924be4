/*
 * Holds nullable distance totals, with the swimming and elevation parts starting as empty nested
 * objects rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceSummaryData (

    var floors_climbed: Double? = null,
    var swimming: TerraSwimmingData? = TerraSwimmingData(),
    var elevation: TerraElevationData? = TerraElevationData(),

    var distance_meters: Double? = null,
    var steps: Double? = null

)
