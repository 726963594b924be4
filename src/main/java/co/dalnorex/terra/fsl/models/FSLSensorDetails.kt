/*
 * Describes a sensor's state and status together with its glucose data, device data and an
 * optional last reading, which the secondary constructor derives from the glucose samples.
 */
package co.dalnorex.terra.fsl.models

import co.dalnorex.terra.backend.models.TerraDeviceData
import co.dalnorex.terra.backend.models.TerraGlucoseData

data class FSLSensorDetails(
    val sensor_state: String,
    val status: String,
    var serial_number: String = "",
    var data: TerraGlucoseData = TerraGlucoseData(),
    var last_reading: Double? = null,
    var device_data: TerraDeviceData = TerraDeviceData(manufacturer = "Abbott")
) {
    /**
     * last_reading is the mean of the detailed samples' glucose values, so 5.0 and 7.0 give 6.0;
     * an empty list gives 0.0 and a null list leaves it null.
     */
    constructor(sensor_state: String, status: String, serial_number: String, data: TerraGlucoseData, device_data: TerraDeviceData) : this(sensor_state, status, serial_number, data, data.detailed_blood_glucose_samples?.stream()?.mapToDouble { it.glucoseValue }?.average()?.orElse(0.0), device_data)
    companion object {
        // Placeholder with state UNKNOWN and status error, all other fields at their defaults.
        fun errorReading() : FSLSensorDetails {
            return FSLSensorDetails("UNKNOWN", "error")
        }
    }
}
