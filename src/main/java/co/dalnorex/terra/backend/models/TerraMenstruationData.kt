/*
 * Carries one cycle snapshot that Gson reads from snake_case JSON keys; every field is nullable,
 * so an absent key stays null.
 */
package co.dalnorex.terra.backend.models

import com.google.gson.annotations.SerializedName

data class TerraMenstruationData (
        @SerializedName("period_start_data")
        var period_start_data:   String? = null,
        @SerializedName("day_in_cycle")
        var day_in_cycle:   Double? = null,
        @SerializedName("period_length_days")
        var period_length_days:   Double? = null,
        @SerializedName("current_phase")
        var current_phase:   Double? = null,
        @SerializedName("length_of_current_phase_days")
        var length_of_current_phase_days:   Double? = null,
        @SerializedName("days_until_next_phase")
        var days_until_next_phase:   Double? = null,
        @SerializedName("predicted_cycle_length_days")
        var predicted_cycle_length_days:   Double? = null,
        @SerializedName("is_predicted_cycle")
        var is_predicted_cycle:   String? = null,
        @SerializedName("cycle_length_days")
        var cycle_length_days:   Double? = null,
        @SerializedName("last_updated_time")
        var last_updated_time:   String? = null
)
