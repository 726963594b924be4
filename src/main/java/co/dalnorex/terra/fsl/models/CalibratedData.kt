/*
 * Calibrate reply: history values in data, trend values, and the activation timestamp.
 */
package co.dalnorex.terra.fsl.models

data class CalibratedData(
    val data: List<Double>,
    val activationTimestamp: String,
    val trend: List<Double>
)
