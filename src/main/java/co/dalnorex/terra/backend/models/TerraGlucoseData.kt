/*
 * Holds a nullable daily average blood glucose in mg/dL, plus two sample lists that start empty
 * rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraGlucoseData (

    var day_avg_blood_glucose_mg_per_dL: Double? = null,
    var blood_glucose_samples: ArrayList<GlucoseDataSample>? = arrayListOf(),
    var detailed_blood_glucose_samples: ArrayList<GlucoseDataSample>? = arrayListOf()

)
