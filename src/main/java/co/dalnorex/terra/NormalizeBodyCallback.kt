/*
 * Passes a server response to a body-data completion as a typed payload, forwarding the success
 * flag fixed at construction. A null or wrongly typed response yields that same flag, a null
 * payload and an UnexpectedError instead.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload

class NormalizeBodyCallback(
    private val completion: (Boolean, TerraBodyDataPayload?, TerraError?) -> Unit,
    private val success: Boolean) : ((Any?) -> Unit) {
    override fun invoke(data: Any?) {
        try {
            completion(success, data as TerraBodyDataPayload, null)
        } catch (e: ClassCastException) {
            val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            completion(success, null, err)
        } catch (e: NullPointerException) {
            val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            completion(success, null, err)
        }
    }
}
