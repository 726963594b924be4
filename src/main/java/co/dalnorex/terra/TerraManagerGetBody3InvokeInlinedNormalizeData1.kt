package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload

/**
 * Handles the normalisation response and passes on the caller's original success flag, even when
 * parsing fails.
 */
class TerraManagerGetBody3InvokeInlinedNormalizeData1(
    private val completionInlined: (Boolean, TerraBodyDataPayload?, TerraError?) -> Unit,
    private val successInlined: Boolean) : ((Any?) -> Unit) {
    override fun invoke(data: Any?) {
        val dataInlined: TerraBodyDataPayload
        try {
            // A null or wrongly typed response becomes an UnexpectedError with a null payload
            // instead of a thrown exception.
            dataInlined = data as TerraBodyDataPayload
            completionInlined(successInlined, dataInlined, null)
        } catch (e: ClassCastException) {
            val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            completionInlined(successInlined, null, err)
        } catch (e: NullPointerException) {
            val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            completionInlined(successInlined, null, err)
        }
    }
}
