/*
 * Connects to the Samsung Health data store when constructed, settles which data types may be
 * read, and reports the outcome through the completion callback. Construction triggers
 * connectService; the connection listener then either assumes, checks or requests permissions, and
 * the permission result listener fills the companion's shared granted set. The getter methods hand
 * the store and this manager to the Activity, Daily, Body and Sleep helpers, and the guarded read
 * and aggregate helpers consult that shared set. postDataToTerra sends a payload over HTTP, tagged
 * with Settings.Secure.ANDROID_ID and the developer id.
 */
package co.dalnorex.terra.samsung

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.util.Log

import co.dalnorex.terra.BASE_URL
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.UnSupportedResource
import co.dalnorex.terra.UnexpectedError
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.samsung.enums.HealthDataTypes
import co.dalnorex.terra.samsung.getters.Activity
import co.dalnorex.terra.samsung.getters.Body
import co.dalnorex.terra.samsung.getters.Daily
import co.dalnorex.terra.samsung.getters.Sleep

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthResultHolder

import java.util.Date

/**
 * completion can fire more than once in a manager's life: once for the connection or permission
 * outcome, and again with false if the service later disconnects.
 */
class SamsungHealthStoreManager(
    private var context: Context,
    private var devId: String,
    private val permissions: Set<HealthPermissionManager.PermissionKey>,
    private val requestPermissions: Boolean = true,

    // success or error
    private val completion: (Boolean, TerraError?) -> Unit
) {
    /**
     * Lazy because connectionListener is declared below; Kotlin runs property initializers in
     * order, so an eager store here would receive a null listener.
     */
    private val healthStore : HealthDataStore by lazy{
        HealthDataStore(context, connectionListener)
    }
    private val connectionListener = object : HealthDataStore.ConnectionListener {
        override fun onConnected() {
            // With requestPermissions false, every requested type is assumed granted without
            // asking the platform and added to the shared set, so reads may later throw
            // SecurityException and return null.
            if(!requestPermissions){
                permissionsGranted = permissionsGranted + permissions.map { it.dataType }
                completion(true, null)
                return
            }
            val healthPermissionManager = HealthPermissionManager(healthStore)
            // The returned map gives one Boolean per requested key; a single false, e.g. two keys
            // with one already granted, triggers a request for the whole set.
            val isAcquired = healthPermissionManager.isPermissionAcquired(permissions)
            if(isAcquired.containsValue(false)){
                val result = healthPermissionManager.requestPermissions(permissions)
                result.setResultListener(permissionResultListener)
            }
            else{
                // Replaces the shared set rather than adding to it, so types granted through
                // another manager are dropped.
                permissionsGranted = permissions.map { it.dataType }.toSet()
                completion(true,null)
            }
        }

        override fun onConnectionFailed(error: HealthConnectionErrorResult?) {
            // Only errors that report a resolution are mapped by code; a null error or one without
            // a resolution gets the generic message below.
            if(error != null && error.hasResolution()) {
                when (error.errorCode) {
                    2 -> {
                        completion(false, TerraError("Platform not installed"))
                    }
                    4 -> {
                        completion(
                            false,
                            UnSupportedResource("Platform version not supported")
                        )
                    }

                    3 -> {
                        completion(false, UnSupportedResource("SDK version not supported"))
                    }
                    6 -> {
                        completion(false, UnSupportedResource("Platform not supported"))
                    }
                    1 -> {
                        completion(false, TerraError("Connection failure"))
                    }
                    else -> {
                        completion(false, UnexpectedError("Unknown Error"))
                    }
                }

            }

            else{
                completion(false,UnexpectedError("Unknown Error from Samsung Health"))
            }
        }

        override fun onDisconnected() {
            // Reports failure even if completion already reported success for this manager.
            completion(false,UnexpectedError("Application crashed"))
        }
    }

    private val permissionResultListener =
        HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> {
            // Keeps only keys whose result is true, so a result of one granted and one refused key
            // leaves a set holding just the granted key's data type.
            val trueEntries= it.resultMap.entries.filter { entry->
                entry.value
            }
            // Replaces the shared set, so types assumed or granted by other managers are lost.
            permissionsGranted = trueEntries.map { entry -> entry.key.dataType }.toSet()
            completion(true, null)
        }

    private fun getUniqueId() : String?{
        // Can return null, in which case the URL built in postDataToTerra carries the text "null"
        // as the user id.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    init {
        // Runs after every property initializer above, so both listeners exist before connecting;
        // the lazy store is created here on first access.
        healthStore.connectService()
    }

    fun getActivity(
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        // The callback is reached only when the helper calls its lambda, and then always reports
        // success with a null error.
        Activity(startDate.toInstant(),endDate.toInstant(),healthStore,this)
            .getActivityData(toWebhook, triggeredByScheduler,{ data ->
                callback(true, data, null)
            })
    }

    fun getDaily(
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Same pattern as getActivity: success is always true and the error always null.
        Daily(startDate.toInstant(),endDate.toInstant(),healthStore,this)
            .getDaily(toWebhook, triggeredByScheduler,{ data ->
                callback(true, data, null)
            })
    }

    fun getBody(
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Same pattern as getActivity, with the Body helper and its getBody call.
        Body(startDate.toInstant(),endDate.toInstant(),healthStore,this)
            .getBody(toWebhook, triggeredByScheduler,{ data ->
                callback(true, data, null)
            })
    }

    fun getSleep(
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Same pattern as getActivity, with the Sleep helper and its getSleepData call.
        Sleep(startDate.toInstant(),endDate.toInstant(),healthStore,this)
            .getSleepData(toWebhook, triggeredByScheduler,{ data ->
                callback(true, data, null)
            })
    }

    fun postDataToTerra(data:String, dType : String, payloadRef: String?, triggeredByScheduler: Boolean = false) {
        // For dType "activity", a null payloadRef and triggeredByScheduler false, the URL ends
        // "/hooks/healthconnect/activity/push?resource_user_id=<id>&triggered_by_scheduler=false";
        // a non-null payloadRef appends "&payload_reference=<ref>".
        val postClient =
            HTTPRequestClient.Builder().method("POST").setUrl("${BASE_URL}/hooks/healthconnect/" + dType + "/push?resource_user_id=${getUniqueId()}&triggered_by_scheduler=$triggeredByScheduler" +
                    if(payloadRef!=null) "&payload_reference=$payloadRef" else "")
                .withOutput(data).setHeaders(hashMapOf("dev-id" to devId)).build()
        // No response or status is passed back to the caller.
        postClient.executeRequest()
    }


    companion object {
        const val TAG = "SamsungHealthStoreManager"
        /**
         * Shared across all manager instances; the read and aggregate helpers check only this set.
         * A manager that assumes its types adds them; the user's permission result replaces it.
         */
        internal var permissionsGranted: Set<String> = LinkedHashSet()

        // Returns null when the data type has not been granted or the read fails
        internal fun HealthDataResolver.readIfPermissionGranted(request: HealthDataResolver.ReadRequest?, dataType: String): HealthResultHolder<HealthDataResolver.ReadResult>? {
            var result: HealthResultHolder<HealthDataResolver.ReadResult>? = null
            try {
                // An ungranted type skips the read entirely and yields null, the same value as a
                // failed read, so callers cannot tell the two apart.
                if (permissionsGranted.contains(dataType)){
                    result = read(request)
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                Log.e(TAG, "Permission not granted for $dataType")
            }
            catch(e:IllegalStateException){
                // Unlike the SecurityException branch, no stack trace is printed here.
                Log.e(TAG,"Illegal state while requesting $dataType")
            }
            return result
        }



        // Returns null when the data type has not been granted or the aggregation fails
        internal fun HealthDataResolver.aggregateIfPermissionGranted(request: HealthDataResolver.AggregateRequest?, dataType: String): HealthResultHolder<HealthDataResolver.AggregateResult>? {
            var result: HealthResultHolder<HealthDataResolver.AggregateResult>? = null
            try {
                // Same gate as the read helper: ungranted types return null without calling
                // aggregate.
                if (permissionsGranted.contains(dataType)){
                    result = aggregate(request)
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                Log.e(TAG, "Permission not granted for $dataType, $e")
            }
            catch(e:IllegalStateException){
                Log.e(TAG,"Illegal state while requesting $dataType")
            }
            return result
        }

        internal fun mapToCorrespondingSHealthSDKPermissions(permission: Permissions): HealthDataTypes {
            when (permission) {
                Permissions.ACTIVITY -> {
                    return HealthDataTypes.ACTIVITY
                }
                Permissions.BODY -> {
                    return HealthDataTypes.BODY
                }
                Permissions.DAILY -> {
                    return HealthDataTypes.DAILY
                }

                Permissions.NUTRITION -> {
                    return HealthDataTypes.NUTRITION
                }

                Permissions.SLEEP -> {
                    return HealthDataTypes.SLEEP
                }

                else ->{
                    // Any Permissions value not listed above maps to NONE.
                    return HealthDataTypes.NONE
                }
            }
        }

        class DataExecutorThread(target: Runnable) : Thread(target) {
            override fun run() {
                // Initialize the Looper
                if (Looper.myLooper() == null) {
                    // Looper.prepare throws if the thread already has a Looper, hence the check.
                    Looper.prepare()
                }

                // Runs the target with a Looper already in place, so handlers or listeners it sets
                // up can be served by this thread's message loop.
                super.run()

                // Keeps processing messages on this thread until the looper is quit
                Looper.loop()
            }
        }
    }
}
