/*
 * Immutable record of four lap fields, stored as elements of SwimmingDataModel.lengths.
 */
package co.dalnorex.terra.samsung

data class Lap(
    val duration: Int,
    val interval: Int,
    val stroke_count: Int,
    val stroke_type: String
)
