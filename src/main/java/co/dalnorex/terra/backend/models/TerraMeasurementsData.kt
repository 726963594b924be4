/*
 * Holds a Gson-parsed set of measurement samples; a missing "measurements" key leaves it empty.
 */
package co.dalnorex.terra.backend.models

import com.google.gson.annotations.SerializedName

data class TerraMeasurementsData (

        @SerializedName("measurements")
        var measurements: Set<MeasurementDataSample>? = setOf<MeasurementDataSample>()
)
