/*
 * Holds nullable elevation figures in meters: actual and planned gain, actual loss, and minimum,
 * average and maximum values.
 */
package co.dalnorex.terra.backend.models

data class TerraElevationData (

    var gain_actual_meters: Double? = null,
    var avg_meters: Double? = null,
    var loss_actual_meters: Double? = null,
    var max_meters: Double? = null,
    var gain_planned_meters: Double? = null,
    var min_meters: Double? = null

)
