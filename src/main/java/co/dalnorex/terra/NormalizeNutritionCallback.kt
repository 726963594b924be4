/*
 * Delivers a server response to a nutrition-data completion, reusing the success flag given at
 * construction. A null response or one of another type makes the cast throw, and completion then
 * gets that flag, null and an UnexpectedError.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraNutritionDataPayload

class NormalizeNutritionCallback(
    private val completion: (Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit,
    private val success: Boolean) : ((Any?) -> Unit) {
    override fun invoke(data: Any?) {
        try {
            completion(success, data as TerraNutritionDataPayload, null)
        } catch (e: ClassCastException) {
            val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            completion(success, null, err)
        } catch (e: NullPointerException) {
            val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            completion(success, null, err)
        }
    }
}
