package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.enums.Connections

/**
 * Takes raw daily data as a string and hands it to completion, normalised through the API unless
 * it goes to a webhook.
 */
class DailyCallback(private val toWebhook: Boolean,
                          private val completion: (Boolean, TerraDailyDataPayload?, TerraError?) -> Unit,
                          private val terraManager: TerraManager,
                          private val type: Connections) : ((Boolean, String?, TerraError?) -> Unit) {
    /**
     * Each call does exactly one of two things: it sends a normalisation request, or it calls
     * completion directly. result must be non-null whenever success is true and toWebhook is
     * false, or result!! throws a NullPointerException before the request is built.
     */
    override fun invoke(success: Boolean, result: String?, error: TerraError?) {
        // Raw data is sent to the API for normalisation unless it is destined for a webhook
        if (success && !toWebhook) {
            val dev_id = terraManager.devId
            val user_id = terraManager.getUniqueId()
            // The path segment comes from the enum name, e.g. SAMSUNG gives
            // /normalize/daily/samsung?resource_user_id=u1.
            val connection_type = type.name.lowercase()
            // With GOOGLE_FIT and user id u1 this gives
            // .../normalize/daily/google_fit?resource_user_id=u1gsdk; other types add no suffix.
            val url = "${BASE_URL}/normalize/daily/${connection_type}?resource_user_id=$user_id${if (connection_type == "google_fit") "gsdk" else ""}"
            // This header map is sent with the request, so the dev-id header carries
            // terraManager.devId.
            val headers = hashMapOf("dev-id" to dev_id)
            // The response is parsed as TerraDailyDataPayload, and its callback always reports
            // success as true.
            HTTPRequestClient.Builder()
                .setUrl(url)
                .setHeaders(headers)
                .withOutput(result!!)
                .withInput(TerraDailyDataPayload::class.java)
                .build()
                .getResponseFromRequest(NormalizeDailyAlwaysSuccessCallback(completion))
        } else {
            // On failure or webhook delivery, the raw string (the webhook reference) is carried in the
            // payload's reference field together with the incoming error.
            completion(success, TerraDailyDataPayload(reference = result), error)
        }
    }
}
