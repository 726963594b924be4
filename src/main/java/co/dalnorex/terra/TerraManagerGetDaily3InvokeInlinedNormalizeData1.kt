package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload

/**
 * Handles the daily normalisation response; success is reported as true in every branch, including
 * parse failures.
 */
class TerraManagerGetDaily3InvokeInlinedNormalizeData1(private val completionInlined: (Boolean, TerraDailyDataPayload?, TerraError?) -> Unit) : ((Any?) -> Unit)
{
    override fun invoke(data: Any?) {
            val dataInlined: TerraDailyDataPayload
            try {
                // A null or wrongly typed response becomes an UnexpectedError with a null payload.
                dataInlined = data as TerraDailyDataPayload
                completionInlined(true, dataInlined, null)
            } catch (e: ClassCastException) {
                val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
                completionInlined(true, null, err)
            } catch (e: NullPointerException) {
                val err = UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
                completionInlined(true, null, err)
            }

    }
}
