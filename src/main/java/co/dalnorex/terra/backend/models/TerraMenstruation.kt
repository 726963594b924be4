/*
 * Pairs one cycle record with its start and end times, as Gson parses them from one JSON object.
 */
package co.dalnorex.terra.backend.models

import com.google.gson.annotations.SerializedName

data class TerraMenstruation (

        @SerializedName("menstruation_data")
        var menstruation_data:   TerraMenstruationData? = TerraMenstruationData(),

        @SerializedName("metadata")
        var metadata:   TerraMenstruationMetaData? = TerraMenstruationMetaData()

)
