/*
 * Wraps cycle records in an envelope parsed by Gson: message, reference and status override
 * members of TerraDataPayload, while type, user and the record list belong to this class.
 */
package co.dalnorex.terra.backend.models

import com.google.gson.annotations.SerializedName

data class TerraMenstruationDataPayload(
        @SerializedName("message")
        override var message: String? = null,
        @SerializedName("reference")
        override var reference:   String? = null,
        @SerializedName("type")
        var type:   String? = null,
        @SerializedName("status")
        override  var status:   String? = null,
        @SerializedName("user")
        var user: co.dalnorex.terra.backend.models.TerraUser? = null,
        @SerializedName("data")
        var data: List<co.dalnorex.terra.backend.models.TerraMenstruation>? =  null
) : co.dalnorex.terra.backend.models.TerraDataPayload()
