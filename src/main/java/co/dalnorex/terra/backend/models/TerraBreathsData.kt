/*
 * Holds breath samples with max, min and average breaths per minute; samples start as an empty
 * set, other fields as null.
 */
package co.dalnorex.terra.backend.models

data class TerraBreathsData(
    var samples : Set<BreathSample>? = emptySet(),
    var end_time : String? = null,
    var start_time : String? = null,
    var max_breaths_per_min : Double? = null,
    var min_breaths_per_min : Double? = null,
    var avg_breaths_per_min : Double? = null,
    var on_demand_reading : Boolean? = null
)
