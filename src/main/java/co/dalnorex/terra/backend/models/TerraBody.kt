/*
 * Groups one body-data record into nine nullable sections, each defaulting to a freshly built
 * empty instance rather than null.
 */
package co.dalnorex.terra.backend.models

/**
 * Every section is a var, so a caller or deserializer can replace any section, including setting
 * it to null.
 */
data class TerraBody(
    var oxygen_data: TerraOxygenData? = TerraOxygenData(),
    var device_data: TerraDeviceData? = TerraDeviceData(),
    var measurements_data: TerraMeasurementsData? = TerraMeasurementsData(),
    var temperature_data: TerraTemperatureData? = TerraTemperatureData(),
    var hydration_data: TerraHydrationData? = TerraHydrationData(),
    var blood_pressure_data: TerraBloodPressureData? = TerraBloodPressureData(),
    var heart_data: TerraBodyHeartData? = TerraBodyHeartData(),
    var metadata: TerraBodyMetaData? = TerraBodyMetaData(),
    var glucose_data: TerraGlucoseData? = TerraGlucoseData()
)
