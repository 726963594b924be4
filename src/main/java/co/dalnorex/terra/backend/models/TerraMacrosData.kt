/*
 * Holds a meal's nutrient amounts as mutable, nullable Doubles, and TerraMealsData creates one by
 * default.
 */
package co.dalnorex.terra.backend.models

/**
 * Every field defaults to null, so the no-argument constructor gives an instance with no values
 * set, and equality compares all eleven fields.
 */
data class TerraMacrosData (
    var cholesterol_mg: Double? = null,
    var carbohydrates_g: Double? = null,
    var sodium_mg: Double? = null,
    var fiber_g: Double? = null,
    var sugar_g: Double? = null,
    var protein_g: Double? = null,
    var calories: Double? = null,
    var fat_g: Double? = null,
    var trans_fat_g: Double? = null,
    var saturated_fat_g: Double? = null,
    var alcohol_g: Double? = null
)
