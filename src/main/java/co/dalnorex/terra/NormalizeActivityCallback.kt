/*
 * Casts the normalization response to an activity payload and passes it on with the success flag
 * given at construction, not a fresh one.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload

internal class NormalizeActivityCallback(
    private val completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit,
    private val success: Boolean,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        try {
            // A null or non-payload result fails this cast, so the completion gets that flag, no
            // payload and an UnexpectedError.
            val parsedResult = result as TerraActivityDataPayload
            completion(success, parsedResult, null)
        } catch (e: ClassCastException) {
            completion(success, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        } catch (e: NullPointerException) {
            completion(success, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }
    }
}
