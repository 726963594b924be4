/*
 * Delivers a server response to a daily-data completion, always with success true. The cast fails
 * for a null response or one that is not a TerraDailyDataPayload, so completion then receives
 * true, no payload and an UnexpectedError.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload

class NormalizeDailyAlwaysSuccessCallback(private val completion: (Boolean, TerraDailyDataPayload?, TerraError?) -> Unit) : ((Any?) -> Unit)
{
    override fun invoke(data: Any?) {
            try {
                completion(true, data as TerraDailyDataPayload, null)
            } catch (e: ClassCastException) {
                val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
                completion(true, null, err)
            } catch (e: NullPointerException) {
                val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
                completion(true, null, err)
            }

    }
}
