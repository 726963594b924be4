/*
 * Nutrition-data completion handler that discards the success flag, payload and error it receives.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraNutritionDataPayload

object NutritionNoOpCallback : ((Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit) {
    override fun invoke(success: Boolean, payload: TerraNutritionDataPayload?, error: TerraError?) {

    }
}
