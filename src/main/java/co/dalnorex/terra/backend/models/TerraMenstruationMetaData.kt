/*
 * Gives the start and end times that bound a cycle record, kept as raw strings.
 */
package co.dalnorex.terra.backend.models

import com.google.gson.annotations.SerializedName

data class TerraMenstruationMetaData (

        @SerializedName("start_time")
        var start_time: String? = null,
        @SerializedName("end_time")
        var end_time: String? = null
)
