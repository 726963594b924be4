/*
 * Groups one activity record's measurement sections, such as heart rate, power, position and laps,
 * into one mutable object with a nullable property per section; TerraActivityDataPayload carries a
 * list of these.
 */
package co.dalnorex.terra.backend.models

/**
 * Each property defaults to a new empty section instance rather than null, so a no-argument
 * TerraActivity has all seventeen sections present, and null appears only when passed or assigned.
 * As a data class, its equality and copy() cover all seventeen properties, and copy() shares the
 * section objects instead of duplicating them.
 */
data class TerraActivity(var oxygen_data: TerraOxygenData? = TerraOxygenData(),
                         var calories_data: TerraCaloriesData? = TerraCaloriesData(),
                         var position_data: TerraPositionData? = TerraPositionData(),
                         var distance_data: TerraDistanceData? = TerraDistanceData(),
                         var work_data: TerraWorkData? = TerraWorkData(),
                         var device_data: TerraDeviceData? = TerraDeviceData(),
                         var TSS_data: TerraTSSData? = TerraTSSData(),
                         var metadata: TerraActivityMetaData? = TerraActivityMetaData(),
                         var movement_data: TerraMovementData? = TerraMovementData(),
                         var active_durations_data: TerraActiveDurationsData? = TerraActiveDurationsData(),
                         var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
                         var polyline_map_data: TerraPolylineMapData? = TerraPolylineMapData(),
                         var MET_data: TerraMETData? = TerraMETData(),
                         var power_data: TerraPowerData? = TerraPowerData(),
                         var strain_data: TerraStrainData? = TerraStrainData(),
                         var energy_data: TerraEnergyData? = TerraEnergyData(),
                         var lap_data: TerraLapData? = TerraLapData()
)
