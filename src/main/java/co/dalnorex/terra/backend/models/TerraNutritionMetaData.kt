/*
 * Holds a start and end time as strings, both nullable.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionMetaData (
    var start_time: String ?= null,
    var end_time: String ?= null
)
