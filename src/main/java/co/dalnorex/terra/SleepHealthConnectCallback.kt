/*
 * Completion handler for a sleep read from the Health Connect path. A successful read that is not
 * bound for a webhook is sent as raw output to the backend's sleep normalize endpoint, and the
 * parsed TerraSleepDataPayload is returned through completion. TerraManager provides the resource
 * user id and the dev-id header for that request.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections

internal class SleepHealthConnectCallback(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val type: Connections,
) : (Boolean, String?, TerraError?) -> Unit {
    override fun invoke(isSuccessful: Boolean, output: String?, error: TerraError?) {
        // Only a successful, non-webhook read is normalized; otherwise output is returned as the
        // payload's reference field.
        if (isSuccessful && !toWebhook) {
            // The connection name, lowercased, selects the normalize route. Only google_fit gets
            // gsdk appended onto the user id value, e.g. u1 becomes u1gsdk.
            val friendlyName = type.name.lowercase()
            HTTPRequestClient.Builder()
                .setUrl("${BASE_URL}/normalize/sleep/${friendlyName}?resource_user_id=${terraManager.getUniqueId()}${if (friendlyName == "google_fit") "gsdk" else ""}")
                .setHeaders(
                    hashMapOf(
                        "dev-id" to terraManager.devId
                    )
                )
                .withOutput(output!!)
                .withInput(TerraSleepDataPayload::class.java)
                .build()
                .getResponseFromRequest { response ->
                    try {
                        // A cast of a null response throws NullPointerException, and a body of
                        // another type throws ClassCastException. Both end in an UnexpectedError
                        // with a null payload while the flag stays true.
                        completion(
                            isSuccessful,
                            response as TerraSleepDataPayload,
                            null
                        )
                    } catch (cce: ClassCastException) {
                        completion(
                            isSuccessful,
                            null,
                            UnexpectedError("Unexpected Error occurred while parsing data from server")
                        )
                    } catch (npe: NullPointerException) {
                        completion(
                            isSuccessful,
                            null,
                            UnexpectedError("Unexpected Error occurred while parsing data from server")
                        )
                    }
                }
        } else {
            completion(isSuccessful, TerraSleepDataPayload(reference = output), error)
        }
    }
}
