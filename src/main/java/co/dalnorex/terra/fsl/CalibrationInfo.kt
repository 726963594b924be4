/*
 * Data class holding six mutable Double values, i1 through i6.
 */
package co.dalnorex.terra.fsl

data class CalibrationInfo (
    var i1: Double,
    var i2: Double,
    var i3: Double,
    var i4: Double,
    var i5: Double,
    var i6: Double
)
