/*
 * Calibrate request body: the sensor memory as lowercase hex, and its serial.
 */
package co.dalnorex.terra.fsl.models

data class CalibrationData(
    private val rawBytes: String,
    private val serial: String
)
