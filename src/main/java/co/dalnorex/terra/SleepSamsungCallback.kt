/*
 * Completion handler that turns a raw sleep read into a normalized TerraSleepDataPayload through
 * the backend's sleep normalize endpoint. It uses the same URL, headers and error handling as the
 * Health Connect sleep handler, with the connection type deciding the route. Failed reads and
 * webhook deliveries get the raw output back as the payload's reference.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections

internal class SleepSamsungCallback(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val type: Connections,
) : (Boolean, String?, TerraError?) -> Unit {
    override fun invoke(isSuccessful: Boolean, output: String?, error: TerraError?) {
        // Only this branch contacts the server. It requires isSuccessful, so output is expected to
        // be non-null for the !! below.
        if (isSuccessful && !toWebhook) {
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
                        // The literal true matches isSuccessful, since this branch is only entered
                        // when it holds. Parse failures therefore report true together with an
                        // UnexpectedError and a null payload.
                        completion(
                            true,
                            response as TerraSleepDataPayload,
                            null
                        )
                    } catch (cce: ClassCastException) {
                        completion(
                            true,
                            null,
                            UnexpectedError("Unexpected Error occurred while parsing data from server")
                        )
                    } catch (npe: NullPointerException) {
                        completion(
                            true,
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
