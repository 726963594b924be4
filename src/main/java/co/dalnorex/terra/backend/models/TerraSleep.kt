/*
 * Holds one sleep record as six nullable sections, each defaulting to a new empty instance, so a
 * record built without arguments has no null section.
 */
package co.dalnorex.terra.backend.models

data class TerraSleep(
    var temperature_data: TerraSleepTemperatureData? = TerraSleepTemperatureData(),
    var sleep_durations_data: TerraSleepDurationData? = TerraSleepDurationData(),
    var metadata: TerraSleepMetaData? = TerraSleepMetaData(),
    var respiration_data: TerraRespirationData? = TerraRespirationData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var readiness_data: TerraReadinessData? = TerraReadinessData(),
)
