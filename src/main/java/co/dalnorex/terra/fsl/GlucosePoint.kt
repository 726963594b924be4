/*
 * Mutable data class of Double fields for one point, plus a hasError flag.
 */
package co.dalnorex.terra.fsl

data class GlucosePoint (
    var id: Double,
    var date: Double,
    var rawValue: Double,
    var rawTemperature: Double,
    var temperatureAdjustment: Double,
    var hasError: Boolean,
    var value: Double,
    var temperature: Double
)
