/*
 * Groups meals, metadata, summary and drink samples; each defaults to an empty set or a new
 * instance.
 */
package co.dalnorex.terra.backend.models

data class TerraNutrition (
      var meals: Set<TerraMealsData>? = emptySet(),
      var metadata: TerraNutritionMetaData? = TerraNutritionMetaData(),
      var summary: TerraNutritionSummary? = TerraNutritionSummary(),
      var drink_samples: Set<DrinkSample>? = setOf()

)
