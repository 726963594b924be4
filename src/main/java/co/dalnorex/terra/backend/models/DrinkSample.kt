/*
 * Holds one drink record; every field is a nullable string defaulting to null.
 */
package co.dalnorex.terra.backend.models

data class DrinkSample (
    var drink_unit: String? = null,
    var drink_volume: String? = null,
    var drink_name: String? = null,
    var timestamp: String? = null
)
