/*
 * Wraps a Health Connect client for one developer id: construction starts a permission request by
 * whichever route the context allows, then reports through the optional latch and the completion
 * callback. The public getters turn a connection and a date range into a package name and epoch
 * milliseconds, and hand them to per-category getter objects bound to this instance as their
 * coroutine scope. Change tracking keeps a token in shared preferences: requestChanges reads it or
 * replaces it when expired, and handleChanges walks the pages and stores the next token after each
 * one. Companion helpers read paged records and aggregates, turning access failures into empty
 * results.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context
import android.content.SharedPreferences
import android.os.RemoteException
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.BASE_URL
import co.dalnorex.terra.HC_CHANGES_TOKEN
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.SUBSCRIBED_TYPES
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.UnexpectedError
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.healthconnect.getters.Activity
import co.dalnorex.terra.healthconnect.getters.Body
import co.dalnorex.terra.healthconnect.getters.Daily
import co.dalnorex.terra.healthconnect.getters.Nutrition
import co.dalnorex.terra.healthconnect.getters.Sleep
import co.dalnorex.terra.models.TerraData
import co.dalnorex.terra.models.Update
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * The latch is counted down only through finishInit, so when the context is no Activity a thread
 * waiting on it is never released. The completion runs once per construction: at once in the plain
 * Activity and failure branches, and later through permissionCallback in the launcher branch.
 */
class HealthConnect (
                     private val context: Context,
                     private val devId: String,
                     healthConnectPermissions: Set<String>,
                     healthConnectPermissionsContract: ActivityResultLauncher<Set<String>>?,
                     private val latch: CountDownLatch?,
                     private val completion: (success: Boolean, error: TerraError?) -> Unit): CoroutineScope {

    // Getters
    private val activityGetter: Activity
    /**
     * Assigned at the end of init, after the permission request has been started.
     */
    private val bodyGetter: Body
    private val nutritionGetter: Nutrition
    private val dailyGetter: Daily
    private val sleepGetter: Sleep

    /**
     * Holds the stateless helpers together with the single shared slot for the instance whose
     * permission request is pending.
     */
    companion object {
        const val TAG = "HealthConnectManager"

        // Maps a Terra permission to its Health Connect permission group
        fun mapTerraPermissionToHCPermission(permissions: Permissions): HCPermissions? {
            // Any Permissions value not listed maps to null, so callers must skip null rather than
            // treat it as a group.
            return when(permissions) {
                Permissions.ACTIVITY -> {
                    HCPermissions.ACTIVITY
                }
                Permissions.BODY -> {
                    HCPermissions.BODY
                }
                Permissions.DAILY -> {
                    HCPermissions.DAILY
                }
                Permissions.SLEEP -> {
                    HCPermissions.SLEEP
                }
                Permissions.NUTRITION -> {
                    HCPermissions.NUTRITION
                }
                Permissions.MENSTRUATION -> {
                    HCPermissions.MENSTRUATION
                }
                else -> {
                    null
                }
            }
        }

        /**
         * Only the exact Google Fit package name gets the "gsdk" suffix. Every other name, Samsung
         * Health's included, gets an empty string, so the resource user id is the bare Android id.
         */
        fun uniqueIdEndings(packageName: String): String {
           return if (packageName == "com.google.android.apps.fitness") "gsdk" else ""
        }

        /**
         * FREESTYLE_LIBRE has no package name. The public getters apply !! to this result, so
         * passing that connection to them throws NullPointerException.
         */
        fun Connections.correspondingPackageName(): String? {
            return when(this) {
                Connections.SAMSUNG -> {
                    "com.sec.android.app.shealth"
                }
                Connections.GOOGLE_FIT -> {
                    "com.google.android.apps.fitness"
                }
                Connections.FREESTYLE_LIBRE -> {
                    null
                }
            }
        }

        /**
         * The instance whose permission request is out; the result can arrive before the caller
         * has assigned that instance.
         */
        private var requesting: HealthConnect? = null

        /**
         * Entry point for the launcher's result. It reaches the given instance, or else the one
         * whose request is out, which counts down its latch and reports success.
         */
        fun permissionCallback(healthConnectInst: HealthConnect?) {
            (healthConnectInst ?: requesting)?.let { it.finishInit(it.latch, it.completion) }
        }

        /**
         * Collects every page in memory before returning. For example, two page tokens followed by
         * a null one give a flow of three responses. If any listed exception is thrown part way,
         * the pages already read are dropped and an empty flow is returned.
         */
        suspend fun <T : Record> readRecordsIfPermissionsIncluded(
            healthConnectClient: HealthConnectClient,
            readRequest: ReadRecordsRequest<T>
        ): Flow<ReadRecordsResponse<T>> {
            // Catch exceptions thrown this particular records cannot be accessed due to permissions or not exist
            return try {
                val batchResponse = arrayListOf<ReadRecordsResponse<T>>()
                var apiResponse = healthConnectClient.readRecords(readRequest)
                batchResponse.add(apiResponse)

                // Paging stops on a null or an empty token, since either one means no further
                // page.
                while (apiResponse.pageToken != null && apiResponse.pageToken != "") {
                    // Each follow-up request copies the record type, filters, order and page size
                    // of the first request. Only the page token changes.
                    apiResponse = healthConnectClient.readRecords(ReadRecordsRequest(readRequest.recordType,
                        readRequest.timeRangeFilter, readRequest.dataOriginFilter, readRequest.ascendingOrder,
                        readRequest.pageSize, apiResponse.pageToken))
                    batchResponse.add(apiResponse)
                }
                batchResponse.asFlow()
            } catch (securityException: SecurityException) {
                android.util.Log.e("javaClass","User did not grant permission for aggregate data type ${securityException.message}")
                return flowOf()
            } catch (remoteException: RemoteException) {
                android.util.Log.e("javaClass","Failed to read raw data type, ${remoteException.message}")
                return flowOf()
            } catch (illegalStateException: java.lang.IllegalStateException) {
                // Can only read when application is in the foreground (or running a foreground service)
                android.util.Log.e("javaClass","Can only read when app is in foreground")
                return flowOf()
            } catch (ioException: IOException) {
                // Can only read when application is in the foreground (or running a foreground service)
                android.util.Log.e("javaClass","Can only read when app is in foreground")
                return flowOf()
            }
        }

        /**
         * Returns null on any caught exception, the granted-permission lookup's included, so
         * callers must treat null as no data.
         */
        suspend fun readAggregateData(
            healthConnectClient: HealthConnectClient,
            metrics: Set<AggregateMetric<*>>,
            timeRangeFilter: TimeRangeFilter,
            dataOriginFilter: Set<DataOrigin>
        ): AggregationResult? {
            // Catch exceptions if this particular aggregate cannot be aggregated due to permissions or not exist
            return try {
                // The permissions are looked up fresh on each call, so a grant or revoke made
                // since construction is reflected.
                val permissionsThatCanBeRead = healthConnectClient.permissionController.getGrantedPermissions()
                // Keeps only the requested metrics that HCPermissions allows for the granted set.
                // Metrics whose permission is missing are left out, and the rest are still
                // aggregated.
                val allowedAggregate = HCPermissions.permittedAggregateSet(metrics, permissionsThatCanBeRead)
                // With none of them granted there is nothing to aggregate: no data, as for a refusal.
                if (allowedAggregate.isEmpty()) return null
                // The result of the aggregate call is the value of the try expression and is
                // returned as is.
                healthConnectClient.aggregate (AggregateRequest(
                    metrics = allowedAggregate,
                    timeRangeFilter =  timeRangeFilter,
                    dataOriginFilter = dataOriginFilter))
            } catch (securityException: SecurityException) {
                android.util.Log.e("javaClass","User did not grant permission for aggregate data type")
                return null
            } catch (remoteException: RemoteException) {
                android.util.Log.e("javaClass","Failed to read aggregate data type, ${remoteException.message}")
                return null
            } catch (illegalStateException: java.lang.IllegalStateException) {
                // Can only read when application is in the foreground (or running a foreground service)
                android.util.Log.e("javaClass","Can only read when app is in foreground")
                return null
            } catch (ioException: IOException) {
                // Can only read when application is in the foreground (or running a foreground service)
                android.util.Log.e("javaClass","Can only read when app is in foreground")
                return null
            }
        }
    }

    /**
     * The Android id forms the resource_user_id that postDataToTerra sends.
     */
    private fun getUniqueId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    // Coroutine setup
    private val job = Job()
    /**
     * One IO thread at a time makes every coroutine launched from this scope run one at a time, in
     * launch order, with no thread of its own left behind.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val singleThreadDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Every launch in this class uses the one Job as parent, so cancelling job would cancel all of
     * them together.
     */
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadDispatcher

    // Health Connect Client
    internal val healthConnectClient: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    // Shared Preferences
    internal val preferences: SharedPreferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)

    /**
     * The latch is released before the completion runs. Success is reported without reading which
     * permissions the user actually granted.
     */
    private fun finishInit(latch: CountDownLatch?, completion: (success: Boolean, error: TerraError?) -> Unit) {
        latch?.countDown()
        completion(true, null)
    }

    /**
     * The permission route is chosen by the context's type. It uses the caller's launcher when the
     * context is an AppCompatActivity and a launcher was given, falls back to
     * startActivityForResult for any other Activity, and otherwise fails.
     */
    init {
        val currentActivity = context

        // Built eagerly, although only the plain Activity branch uses it.
        val permissionContract = PermissionController.createRequestPermissionResultContract()

        if (currentActivity is AppCompatActivity && healthConnectPermissionsContract != null) {
            // Overwrites any earlier pending instance, so only the latest one can be reached
            // through permissionCallback(null).
            requesting = this
            healthConnectPermissionsContract.launch(healthConnectPermissions)
        } else if (currentActivity is android.app.Activity) {
            // Handle the case when the context superclass is an Activity
            currentActivity.startActivityForResult(permissionContract.createIntent(context,
                healthConnectPermissions), 100111)
            // In this branch success is reported right after the intent is started, before the
            // user answers the permission screen.
            finishInit(latch, completion)
        } else {
            // Handle other possible cases or unexpected context superclass
            completion(false, UnexpectedError("Context superclass does not extend [android.app.Activity]"))

        }

        // Reading healthConnectClient here forces the lazy getOrCreate during construction. In the
        // Activity branch the completion has already run before these assignments, so it must not
        // call the public getters synchronously.
        activityGetter = Activity(healthConnectClient, devId,this)
        bodyGetter = Body(healthConnectClient, devId,this)
        nutritionGetter = Nutrition(healthConnectClient, devId,this)
        dailyGetter = Daily(healthConnectClient, devId,this)
        sleepGetter = Sleep(healthConnectClient, devId, this)
    }

    // Public Getters
    fun getActivity(
        connection: Connections,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (success: Boolean, payload: String?, error: TerraError?) -> Unit = {_,_,_ ->}) {
        // Dates are passed as epoch milliseconds through Date.time. This is the only public getter
        // that uses the getter object built in init.
        activityGetter.getActivity(
            connection.correspondingPackageName()!!,
            startDate.time,
            endDate.time,
            triggeredByScheduler,
            toWebhook,
            callback
        )
    }

    fun getNutrition(
        connection: Connections,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (success: Boolean, payload: String?, error: TerraError?) -> Unit = {_,_,_ ->}) {
        // A fresh Nutrition getter is built for each call and bound to the same client, developer
        // id and scope.
        Nutrition(healthConnectClient, devId, this).getNutrition(
            connection.correspondingPackageName()!!,
            startDate.time,
            endDate.time,
            triggeredByScheduler,
            toWebhook,
            callback
        )
    }

    fun getDaily(
        connection: Connections,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (success: Boolean, payload: String?, error: TerraError?) -> Unit = {_,_,_ ->}) {
        // Same pattern as getNutrition, with a new Daily getter on each call.
        Daily(healthConnectClient, devId, this).getDaily(
            connection.correspondingPackageName()!!,
            startDate.time,
            endDate.time,
            triggeredByScheduler,
            toWebhook,
            callback
        )
    }

    fun getBody(
        connection: Connections,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (success: Boolean, payload: String?, error: TerraError?) -> Unit = {_,_,_ ->}) {
        // Same pattern as getNutrition, with a new Body getter on each call.
        Body(healthConnectClient, devId, this).getBody(
            connection.correspondingPackageName()!!,
            startDate.time,
            endDate.time,
            triggeredByScheduler,
            toWebhook,
            callback
        )
    }

    fun getSleep(
        connection: Connections,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (success: Boolean, payload: String?, error: TerraError?) -> Unit = {_,_,_ ->}) {
        // Same pattern as getNutrition, with a new Sleep getter on each call.
        Sleep(healthConnectClient, devId, this).getSleep(
            connection.correspondingPackageName()!!,
            startDate.time,
            endDate.time,
            triggeredByScheduler,
            toWebhook,
            callback
        )
    }

    /**
     * The token covers only the record classes of the given types, and only data whose origin is
     * the Google Fit package. The completion runs on this scope's dispatcher, not on the caller's
     * thread.
     */
    internal fun generateChangesToken(dataTypes: Set<DataTypes>, completion: (token: String) -> Unit): Job {
        return launch {
            completion(
                healthConnectClient.getChangesToken(
                    ChangesTokenRequest(
                        recordTypes = dataTypes.stream().map { it.dataType }.collect(Collectors.toSet()),
                        dataOriginFilters = (setOf(DataOrigin(Connections.GOOGLE_FIT.correspondingPackageName()!!)))
                    )
                )
            )
        }
    }

    /**
     * With no stored token it returns without calling the handler. The returned Job covers this
     * first fetch and all further pages.
     */
    fun requestChanges(updateHandler: (dataType: DataTypes, update: Update) -> Unit): Job {
        return launch {
            val token = preferences.getString(HC_CHANGES_TOKEN, null) ?: return@launch

            // The first page is fetched here, and any further pages are fetched inside
            // handleChanges.
            val initialChangeResponse = healthConnectClient.getChanges(token)
            if (initialChangeResponse.changesTokenExpired) {
                // An expired token is replaced by one built for the stored subscribed types. No
                // update reaches the handler on this call, so changes made before the new token
                // existed are not delivered. DataTypes.valueOf throws for any stored name that is
                // not an enum constant.
                this@HealthConnect.generateChangesToken(
                    preferences.getStringSet(SUBSCRIBED_TYPES,
                        emptySet()
                    )!!.stream().map {
                        DataTypes.valueOf(it)
                    }.collect(Collectors.toSet())
                ) { token ->
                    preferences.edit().putString(HC_CHANGES_TOKEN, token).apply()
                    // This only ends the lambda once the new token has been saved.
                    return@generateChangesToken
                }
                return@launch
            }

            handleChanges(initialChangeResponse, updateHandler)
        }
    }


    /**
     * Hands each added or updated record of a subscribed type to the handler, then stores the next
     * token, page by page.
     */
    private suspend fun handleChanges(changes: ChangesResponse, updateHandler: (dataType: DataTypes, update: Update) -> Unit) {
        // Deletions are skipped, and so are upserted records whose type DataTypes.fromRecord does
        // not recognise.
        for (change in changes.changes) {
            val record = (change as? UpsertionChange)?.record ?: continue
            val dataType = DataTypes.fromRecord(record) ?: continue
            // Steps give one sample, the count at endTime. Heart rate gives one per sample: a
            // record with readings of 60, 62 and 65 bpm yields three TerraData values. Calories
            // are in kilocalories and distance in meters. Any other recognised type gives the
            // handler an empty list.
            val samples = when (record) {
                is StepsRecord -> listOf(TerraData(record.count.toDouble(), record.endTime))
                is HeartRateRecord -> record.samples.map { TerraData(it.beatsPerMinute.toDouble(), it.time) }
                is TotalCaloriesBurnedRecord -> listOf(TerraData(record.energy.inKilocalories, record.endTime))
                is DistanceRecord -> listOf(TerraData(record.distance.inMeters, record.endTime))
                else -> emptyList()
            }
            // The update is stamped with the record's last-modified time, not with its measurement
            // time.
            updateHandler(dataType, Update(record.metadata.lastModifiedTime, samples))
        }
        // The token is saved after each page and before the next one is fetched. If a later page
        // fails, the next call starts from the last page fully handled.
        preferences.edit().putString(HC_CHANGES_TOKEN, changes.nextChangesToken).apply()

        // There are more records. You can call `getChanges` immediately to fetch them.
        if (changes.hasMore) {
            // Each further page adds one level of recursion.
            handleChanges(healthConnectClient.getChanges(changes.nextChangesToken), updateHandler)
        }
    }

    /**
     * The devId parameter, not the class field, is used for the header. For example, dType
     * "activity", a null payloadRef and the Samsung Health package give
     * .../hooks/healthconnect/activity/push?resource_user_id=<android
     * id>&triggered_by_scheduler=false. payload_reference is appended only when it is non-null.
     */
    fun postDataToTerra (data: String, dType: String, devId: String, packageName: String, payloadRef: String?, triggeredByScheduler: Boolean = false) {
        HTTPRequestClient.Builder()
            .method("POST")
            .setUrl("${BASE_URL}/hooks/healthconnect/${dType}/push?resource_user_id=${getUniqueId()}${uniqueIdEndings(packageName)}&triggered_by_scheduler=${triggeredByScheduler}${if (payloadRef != null) "&payload_reference=$payloadRef" else ""}")
            .withOutput(data)
            .setHeaders(hashMapOf("dev-id" to devId))
            .build()
            .executeRequest()

    }

    /**
     * Keeps only the text after the last dot of each granted permission, so
     * "android.permission.health.READ_STEPS" becomes "READ_STEPS". Because a set is built, names
     * that shorten to the same text collapse into one entry. The completion runs on this scope's
     * dispatcher.
     */
    fun getAllPermissions(completion: (result: Set<String>) -> Unit){
        launch{
            val result = healthConnectClient.permissionController.getGrantedPermissions()
            val permissions = result.stream().map { hcPermissionString -> hcPermissionString.split(".").lastOrNull() ?: "UNKNOWN"  }.collect(
                Collectors.toSet())
            completion(permissions)

        }
    }

}
