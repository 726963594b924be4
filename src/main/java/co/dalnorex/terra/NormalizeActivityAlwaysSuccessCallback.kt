/*
 * Casts the normalization response to an activity payload and passes it to the completion, always
 * reporting success as true, even when the cast fails.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload

internal class NormalizeActivityAlwaysSuccessCallback(
    private val completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        try {
            val parsedResult = result as TerraActivityDataPayload
            completion(true, parsedResult, null)
        } catch (e: ClassCastException) {
            // A non-payload or null result still reports true, but with no payload and an
            // UnexpectedError.
            completion(true, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        } catch (e: NullPointerException) {
            completion(true, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }
    }
}
