/*
 * Describes one meal, with nested macro, micro and quantity objects.
 */
package co.dalnorex.terra.backend.models

/**
 * The nested objects default to new instances, built on each construction, not null.
 */
data class TerraMealsData (
    var name: String? = null,
    var macros: TerraMacrosData? = TerraMacrosData(),
    var micros: TerraMicrosData? = TerraMicrosData(),
    var timestamp: String? = null,
    var id: String? = null,
    var type: Int? = null,
    var quantity: TerraQuantityData? = TerraQuantityData()
)
