/*
 * Holds four nullable calorie figures (intake, activity, BMR and total burned), each defaulting to
 * null.
 */
package co.dalnorex.terra.backend.models

data class TerraCaloriesData(
    var net_intake_calories : Double? = null,
    var net_activity_calories : Double? = null,
    var BMR_calories : Double? = null,
    var total_burned_calories : Double? = null

)
