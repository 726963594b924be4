package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.enums.Connections

/**
 * Normalizes fetched activity data through the API, unless the data goes to a webhook;
 * a normalized result is always reported as successful
 *
 * @property toWebhook whether the data is sent to a webhook instead of being normalized
 * @property completion callback receiving the result
 * @property terraManager Terra Manager instance
 * @property type connection the data comes from
 */
internal class ActivitySamsungCallback(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val type: Connections,
) :
    (Boolean, String?, TerraError?) -> Unit {
    /**
     * Same flow as ActivityHealthConnectCallback. Only the response handler differs, and it is
     * given no success flag to forward. result must be non-null whenever success is true and
     * toWebhook is false.
     */
    override fun invoke(
        success: Boolean,
        result: String?,
        error: TerraError?,
    ) {
        // Normalization runs only for a successful fetch that is not going to a webhook. On this
        // path result must be non-null, or the !! below throws before the request is built.
        if (success && !toWebhook) {
            // The enum name is lowercased, e.g. GOOGLE_FIT becomes google_fit, which selects the
            // URL suffix below.
            val type = type.name.lowercase()
            // With SAMSUNG and user id u1 the URL ends in
            // /normalize/activity/samsung?resource_user_id=u1, with no suffix. The dev-id header
            // carries terraManager.devId.
            HTTPRequestClient.Builder()
                .setUrl(
                    "${BASE_URL}/normalize/activity/" +
                        "$type?resource_user_id=${terraManager.getUniqueId()}" +
                        (
                            if (type == "google_fit"
                            ) "gsdk"
                            else ""
                        ),
                ).setHeaders(hashMapOf("dev-id" to terraManager.devId))
                .withInput(TerraActivityDataPayload::class.java)
                .withOutput(result!!)
                .build()
                .getResponseFromRequest(
                    NormalizeActivityAlwaysSuccessCallback(
                        completion = completion,
                    ),
                )
        } else {
            // Unlike the normalized path, this keeps the incoming success flag, so a failed fetch
            // still reports false here.
            completion(success, TerraActivityDataPayload(reference = result), error)
        }
    }
}
