package co.dalnorex.terra.backend.models

/**
 * Each default is a new instance per object, so nested data starts non-null, though null may still
 * be assigned.
 */
data class TerraRespirationData (

    // Respiration rate measurements taken at regular intervals during sleep and awake periods.
    var breaths_data: TerraBreathsData? = TerraBreathsData(),
    // Oxygen saturation samples
    var oxygen_saturation_data: TerraOxygenSaturationData? = TerraOxygenSaturationData(),
    // Snoring data during the activity.
    var snoring_data: TerraSnoringData? = TerraSnoringData()
)
