/*
 * Completion handler for a nutrition read. A successful read that is not bound for a webhook is
 * posted as raw output to the backend's nutrition normalize endpoint, and the parsed
 * TerraNutritionDataPayload goes to the caller's completion. TerraManager supplies the resource
 * user id and the dev-id header. Every other case passes the raw output straight through.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.enums.Connections

internal class NutritionHealthConnectCallback(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val type: Connections,
) : (Boolean, String?, TerraError?) -> Unit {
    override fun invoke(isSuccessful: Boolean, output: String?, error: TerraError?) {
        // A failed read or a webhook delivery skips the server call; output then goes straight
        // back wrapped in the payload's reference field.
        if (isSuccessful && !toWebhook) {
            // The lowercased enum name is the path segment. For GOOGLE_FIT it is google_fit, which
            // also appends gsdk right after the id, so a user id u1 becomes
            // resource_user_id=u1gsdk.
            val friendlyName = type.name.lowercase()
            HTTPRequestClient.Builder()
                .setUrl("${BASE_URL}/normalize/nutrition/${friendlyName}?resource_user_id=${terraManager.getUniqueId()}${if (friendlyName == "google_fit") "gsdk" else ""}")
                .setHeaders(
                    hashMapOf(
                        "dev-id" to terraManager.devId
                    )
                )
                .withOutput(output!!)
                .withInput(TerraNutritionDataPayload::class.java)
                .build()
                .getResponseFromRequest { response ->
                    try {
                        // The flag passed on is the read's, so a parse failure still reports true
                        // alongside an UnexpectedError. A null response fails the non-null cast
                        // with NullPointerException rather than ClassCastException, which is why
                        // both are caught.
                        completion(
                            isSuccessful,
                            response as TerraNutritionDataPayload,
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
            completion(isSuccessful, TerraNutritionDataPayload(reference = output), error)
        }
    }
}
