package co.dalnorex.terra

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.health.connect.client.HealthConnectClient

import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.Update

/**
 * class Terra
 * Description:
 * Entry point of the SDK: creates a [TerraManager] for a given devId
 * and exposes Health Connect helpers, visible with Terra.[method]
 *
 * @property [TerraManager] terra object to provide the device operations
 */
class Terra private constructor() {
    var terra: TerraManager? = null
    companion object {
        /**
         * Single shared instance; each call to instance() replaces its terra.
         */
        val terraInterface = Terra()
        var updateHandler: ((DataTypes, Update) -> Unit)? = null
        /**
         * terra!! is read inside the callback, so createInstance must have returned and been
         * assigned before completion fires.
         */
        fun instance(devId: String, referenceId: String?, context: Context, completion: (TerraManager, TerraError?) -> Unit) {
            terraInterface.terra = TerraManager.createInstance(devId, context, referenceId) { _, error ->
                completion(terraInterface.terra!!, error)
            }
        }
        fun isHealthConnectAvailable(context: Context):Boolean {
            // Any status other than SDK_AVAILABLE returns false.
            return HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        }

        fun openHealthConnect(context: Context) {
            val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            // A context outside an activity, such as the application, can start it only in a new
            // task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Sends the DELETE without waiting; success or failure is never reported.
         */
        fun disconnect(userId: String, devId: String, xAPIKey: String) {
            HTTPRequestClient.Builder()
                .setUrl("${BASE_URL}/auth/deauthenticateUser?user_id=${userId}")
                .method("DELETE")
                .setHeaders(
                    hashMapOf(
                        "dev-id" to devId,
                        "x-api-key" to xAPIKey
                    )
                )
                .build()
                .executeRequest()
        }
    }
}
