/*
 * Groups one day's stress, MET, heart rate, active duration, device, distance and calorie data
 * with its metadata.
 */
package co.dalnorex.terra.backend.models

/**
 * Each section defaults to a fresh empty instance, so a default-built day has no null sections
 * until one is set to null.
 */
data class TerraDaily(
    var stress_data: TerraStressData? = TerraStressData(),
    var metadata: TerraDailyMetaData? = TerraDailyMetaData(),
    var MET_data: TerraMETData? = TerraMETData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var active_durations_data: TerraActiveDurationsData? = TerraActiveDurationsData(),
    var device_data: TerraDeviceData? = TerraDeviceData(),
    var distance_data: TerraDailyDistanceData? = TerraDailyDistanceData(),
    var calories_data: TerraCaloriesData? = TerraCaloriesData()
)
