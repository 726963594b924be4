/*
 * Holds a single optional temperature delta, which stays null until it is set.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepTemperatureData(
    var delta: Double? = null
)
