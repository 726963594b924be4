/*
 * Builds authenticated GET requests to the Terra backend for one user and returns typed payloads
 * through callbacks. Each public getter that takes Date values turns them into epoch seconds and
 * delegates to its Long overload. That overload calls getRequest with a data-type string, and
 * getRequest assembles the query URL, attaches the dev-id and x-api-key headers, and picks the
 * response class from that same string. Each typed wrapper downcasts the untyped result with as?,
 * so anything that is not the expected payload class, including null, reaches the caller as null.
 * The companion functions need no instance and take the credentials directly.
 */
package co.dalnorex.terra.backend

import android.util.Log
import co.dalnorex.terra.BASE_URL
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.backend.enums.Resource
import co.dalnorex.terra.backend.models.AuthenticateUser
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraAthleteDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraMenstruationDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

/**
 * Main client for using terra APIs.
 * Currently supports the following data types:
 *      - Athlete
 *      - Daily
 *      - Sleep
 *      - Activity
 *      - Body
 *      - Nutrition
 *      - Menstruation
 * Unlike establishing a healthKit connection, these are API based functions meaning its up to the user
 * to decide where these functions need to be called.
 *
 * @property userId The userId of your user
 * @property xAPIKey Your api key from the dashboard on dalnorex
 * @property devId Your dev id from the dashboard on dalnorex
 */

class TerraClient(
    private val userId: String,
    private val xAPIKey: String,
    private val devId: String
    ) {

    /**
     * The defaults matter only to getAthlete, the one caller that passes no range. startDate is
     * midnight of the device's local calendar date but read as UTC, so on a device not set to UTC
     * the window start differs from local midnight by the zone offset. endDate is the current
     * instant, and both values are epoch seconds.
     */
    private fun getRequest(
        startDate: Long = LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond,
        endDate: Long = Instant.now().epochSecond,
        toWebhook: Boolean = true,
        dType: String,
        completion: (Any?) -> Unit
    ) {
        // For example, dType "sleep" with startDate 100 and endDate 200 yields
        // BASE_URL/sleep?user_id=<userId>&start_date=100&end_date=200.
        var url: String = BASE_URL + "/" + dType + "?user_id=" + userId + "&start_date=" + startDate + "&end_date=" + endDate
        // The parameter is sent only when false; for true it is left off the query entirely.
        if (!toWebhook) { url += "&to_webhook=false" }
        // The full URL, including the user id, goes to the debug log under TAG.
        Log.d(TAG, url)

        val httpClient = HTTPRequestClient.Builder()
            .method("GET")
            .setUrl(url)
            .setHeaders(hashMapOf(
                "dev-id" to devId, "x-api-key" to xAPIKey
            ))
            .run {
                // The same dType string that forms the URL path also picks the class the response
                // is parsed into. Every caller in this class passes one of the listed strings, so
                // the else branch is reached only by a new type added without a matching case.
                when (dType) {
                    "athlete" -> this.withInput(TerraAthleteDataPayload::class.java).build()
                    "daily" -> this.withInput(TerraDailyDataPayload::class.java).build()
                    "sleep" -> this.withInput(TerraSleepDataPayload::class.java).build()
                    "activity" -> this.withInput(TerraActivityDataPayload::class.java).build()
                    "body" -> this.withInput(TerraBodyDataPayload::class.java).build()
                    "nutrition" -> this.withInput(TerraNutritionDataPayload::class.java).build()
                    "menstruation" -> this.withInput(TerraMenstruationDataPayload::class.java).build()
                    else -> this.build()
                }
            }

        // The untyped result goes straight to the completion, and the public wrappers narrow it to
        // their own payload type.
        httpClient.getResponseFromRequest(completion)
    }

    fun getAthlete(
        toWebhook: Boolean = true,
        callback: (TerraAthleteDataPayload?) -> Unit
    ) {
        // No dates are passed, so the request covers the default window from getRequest.
        this.getRequest(toWebhook = toWebhook, dType = "athlete") {
            callback(it as? TerraAthleteDataPayload)
        }
    }

    fun getActivity(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraActivityDataPayload?) -> Unit
    ) {
        // toInstant().epochSecond truncates to whole seconds. For example, a Date 1500 ms after
        // the epoch becomes 1.
        this.getActivity(
            startDate.toInstant().epochSecond,
            endDate.toInstant().epochSecond,
            toWebhook,
            callback
        )
    }

    /**
     * startDate and endDate are epoch seconds, not milliseconds. Passing
     * System.currentTimeMillis() here would put the range a thousandfold too far out.
     */
    fun getActivity(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraActivityDataPayload?) -> Unit
    ) {
        // These arguments are positional, so their order must match getRequest's signature: start,
        // end, toWebhook, then dType.
        this.getRequest(
            startDate,
            endDate,
            toWebhook,
            "activity"
        ) {
            // A result of any other class arrives here as null.
            callback(it as? TerraActivityDataPayload)
        }
    }

    fun getBody(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraBodyDataPayload?) -> Unit
    ) {
        // Same whole-second truncation as getActivity before delegating.
        this.getBody(
            startDate.toInstant().epochSecond,
            endDate.toInstant().epochSecond,
            toWebhook,
            callback
        )
    }

    fun getBody(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraBodyDataPayload?) -> Unit
    ) {
        // The string "body" must stay in step with the TerraBodyDataPayload case in getRequest, or
        // the cast yields null.
        this.getRequest(startDate, endDate, toWebhook, "body") {
            callback(it as? TerraBodyDataPayload)
        }
    }
    fun getDaily(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraDailyDataPayload?) -> Unit
    ) {
        // Converts to epoch seconds and delegates, like the other Date overloads.
        this.getDaily(startDate.toInstant().epochSecond, endDate.toInstant().epochSecond, toWebhook, callback)
    }
    fun getDaily(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraDailyDataPayload?) -> Unit
    ) {
        // Uses the "daily" case in getRequest, which parses into TerraDailyDataPayload.
        this.getRequest(startDate, endDate, toWebhook, "daily") {
            callback(it as? TerraDailyDataPayload)
        }
    }
    fun getSleep(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraSleepDataPayload?) -> Unit
    ) {
        // Same truncation to whole seconds.
        this.getSleep(
            startDate.toInstant().epochSecond,
            endDate.toInstant().epochSecond,
            toWebhook,
            callback
        )
    }
    fun getSleep(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraSleepDataPayload?) -> Unit
    ) {
        // Here the path segment "sleep" selects TerraSleepDataPayload.
        this.getRequest(
            startDate,
            endDate,
            toWebhook,
            "sleep"
        ) {
            callback(it as? TerraSleepDataPayload)
        }
    }
    fun getMenstruation(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraMenstruationDataPayload?) -> Unit
    ) {
        // Same whole-second conversion before delegating.
        this.getMenstruation(
            startDate.toInstant().epochSecond,
            endDate.toInstant().epochSecond,
            toWebhook,
            callback
        )
    }
    fun getMenstruation(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraMenstruationDataPayload?) -> Unit
    ) {
        // The path "menstruation" pairs with TerraMenstruationDataPayload in getRequest.
        this.getRequest(
            startDate,
            endDate,
            toWebhook,
            "menstruation"
        ) {
            callback(it as? TerraMenstruationDataPayload)
        }
    }
    fun getNutrition(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraNutritionDataPayload?) -> Unit
    ) {
        // Same conversion as the other Date overloads.
        this.getNutrition(
            startDate.toInstant().epochSecond,
            endDate.toInstant().epochSecond,
            toWebhook,
            callback
        )
    }
    fun getNutrition(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraNutritionDataPayload?) -> Unit
    ) {
        // The path "nutrition" pairs with TerraNutritionDataPayload in getRequest.
        this.getRequest(startDate, endDate, toWebhook, "nutrition") {
            callback(it as? TerraNutritionDataPayload)
        }
    }

    companion object {

        /**
         * The log tag used by getRequest.
         */
        const val TAG = "TerraClient"
        /**
         * Used to authenticate a user via the terra api.
         *
         * @param resource The resource that will try to connect.
         * @param xAPIKey Your api key from the dashboard on dalnorex
         * @param devId Your dev id from the dashboard on dalnorex
         */

        fun authenticateUser(
            resource: Resource,
            xAPIKey: String,
            devId: String,
            completion: (authenticateUser: AuthenticateUser?) -> Unit
        ) {
            // Sends a POST carrying the resource value as a query parameter and expects an
            // AuthenticateUser body. A response of any other class arrives as null.
            HTTPRequestClient.Builder()
                .setHeaders(hashMapOf(
                    "dev-id" to devId, "x-api-key" to xAPIKey
                ))
                .method("POST")
                .setUrl("${BASE_URL}/auth/authenticateUser?resource=" + resource.resource)
                .withInput(AuthenticateUser::class.java)
                .build()
                .getResponseFromRequest {
                    completion(it as? AuthenticateUser)
                }
        }
        /**
         * The parameter order is userId, devId, xAPIKey, which differs from authenticateUser's
         * xAPIKey, devId. Positional callers must not swap the two credentials.
         */
        fun deauthenticateUser(
            userId: String,
            devId: String,
            xAPIKey: String
        ) {
            // Sent with executeRequest and no completion, so the caller receives no result or
            // status from this call.
            HTTPRequestClient.Builder()
                .setHeaders(
                    hashMapOf(
                        "dev-id" to devId,
                        "x-api-key" to xAPIKey
                    )
                )
                .method("DELETE")
                .setUrl("${BASE_URL}/auth/deauthenticateUser?user_id=" + userId)
                .build()
                .executeRequest()
        }
    }

}
