package co.dalnorex.terra

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.fsl.FSLSensor
import co.dalnorex.terra.fsl.models.FSLSensorDetails
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.InitialiseSDKModel
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.sensors.StepWorker
import com.google.gson.Gson
import java.time.Instant
import java.util.Date
import java.util.Optional
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Per-developer entry point that registers the device with the backend on construction, restores
 * any already-connected users, and routes data requests to Health Connect or Samsung. The
 * completion reports the outcome of that start-up handshake.
 */
class TerraManager private constructor(
    internal val devId: String,
    private val context: Context,
    val referenceId: String?,
    val completion: (Boolean, TerraError?) -> Unit
) : CoroutineScope {
    companion object {
        private const val TAG = "TerraManager"
        const val TERRA_PREFS = "co.dalnorex.terra.prefs"
        /**
         * Shared across instances. It is replaced wholesale by the user list from each successful
         * init response, and getUserId reads from it.
         */
        internal var users: ArrayList<Users> = ArrayList()
        /**
         * Atomic so sensor-scan state can be flipped from background threads without a lock.
         */
        var sensorScanning = AtomicBoolean(false)

        internal fun createInstance(
            devId: String,
            context: Context,
            referenceId: String?,
            completion: (Boolean, TerraError?) -> Unit
        ): TerraManager {
            return TerraManager(devId, context, referenceId, completion)
        }

        /**
         * Built once and reused by every instance that registers a Health Connect permission
         * request with an activity.
         */
        internal val permissionLauncher = PermissionController.createRequestPermissionResultContract()

        /**
         * Written by the activity-result callback in init, so it holds the result of the most
         * recent Health Connect permission request.
         */
        internal var grantedPermissions: Set<String> = emptySet()

        internal val gson = Gson()

    }


//-------- Internal Variables -----------

    internal var healthConnect: HealthConnect? = null
    /**
     * Set only after a successful init response. initConnection checks isInitialized and refuses
     * to run before then.
     */
    internal lateinit var permissions: Set<Permissions>
    internal var samsungHealthStoreManager: SamsungHealthStoreManager? = null
    internal var healthConnectPermissionContract: ActivityResultLauncher<Set<String>>? = null


//-------- Sync Timers for backend ---------

    internal var activityTimer: Long = AlarmManager.INTERVAL_HOUR / 3

    /**
     * Default of eight hours, used until the backend supplies intervals. The activity default
     * above is one hour divided by three, which is twenty minutes.
     */
    internal var dailyTimer: Long = AlarmManager.INTERVAL_HOUR * 8

    internal var bodyTimer: Long = AlarmManager.INTERVAL_HOUR * 8

    internal var sleepTimer: Long = AlarmManager.INTERVAL_HOUR * 8

    private var nutritionTimer: Long = AlarmManager.INTERVAL_HOUR * 8

    /**
     * Declared before init so the success path can persist timers and the dev id into it.
     */
    internal val preferences = context.getSharedPreferences(TERRA_PREFS, Context.MODE_PRIVATE)

    /**
     * This is a getter, so the executor is only read when a coroutine is launched, after
     * construction has finished. Each read wraps the same executor in a new dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = executor.asCoroutineDispatcher()

//-------- Init methods ---------

    internal fun getUniqueId(): String {
        // The device's ANDROID_ID is the base of every resource_user_identifier sent to the
        // backend. Connection-specific suffixes are appended to it elsewhere.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }


    /**
     * A pool of five threads, so coroutines launched on this scope may
     * run concurrently.
     */
    private val executor = Executors.newFixedThreadPool(5)

    /**
     * Construction runs the whole start-up handshake. Its result arrives only through completion,
     * never as a thrown exception.
     */
    init {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // The channel must exist before any scheduler notification is posted. With low importance,
        // those notifications make no sound.
        val chan = NotificationChannel(
            "co.dalnorex.terra.notification",
            "Scheduler Service", NotificationManager.IMPORTANCE_LOW
        )
        manager?.createNotificationChannel(chan)

        // Only an AppCompatActivity can host the result contract. With any other Context,
        // healthConnectPermissionContract stays null.
        if (context is AppCompatActivity) {
            // registerForActivityResult throws IllegalStateException once the activity is past
            // onCreate or in a later state. That failure is logged, and setup carries on without a
            // launcher.
            try {
                healthConnectPermissionContract =
                    context.registerForActivityResult(permissionLauncher) { res ->
                        grantedPermissions = res
                        // Passes the current healthConnect reference. When the result arrives
                        // before it is assigned, HealthConnect hands it to the requesting instance.
                        HealthConnect.permissionCallback(healthConnect)
                    }
            } catch (ex: IllegalStateException) {
                Log.e(TAG, "Attempt to call on resumed state")
            }
        }

        var initSDKUrl = "${BASE_URL}/auth/initSDK?"
        // This identifies the device by its ANDROID_ID alone, with no connection suffix.
        initSDKUrl += "resource_user_identifier=${getUniqueId()}"
        HTTPRequestClient.Builder().setUrl(initSDKUrl)
            .withInput(InitialiseSDKModel::class.java)
            .setHeaders(
                hashMapOf(
                    "dev-id" to devId
                )
            ).build().getResponseFromRequest { obj ->
                val responseObject = obj as? InitialiseSDKModel
                // A null or unparsable response counts as failure and goes to the else branch.
                val success = responseObject?.status == "success"

                if (success) {
                    // Intervals arrive in minutes
                    responseObject!!.webhook_intervals!!.let {
                        // Indices are fixed: 0 activity, 1 daily, 2 body, 3 sleep, 4 nutrition.
                        // For example, an interval of 20 gives 20 * 60 * 1000 = 1,200,000 ms.
                        activityTimer = (it[0] * 60 * 1000).toLong()
                        dailyTimer = (it[1] * 60 * 1000).toLong()
                        bodyTimer = (it[2] * 60 * 1000).toLong()
                        sleepTimer = (it[3] * 60 * 1000).toLong()
                        nutritionTimer = (it[4] * 60 * 1000).toLong()
                    }
                    // The timers are persisted so that work running outside this instance can read
                    // the same intervals.
                    preferences.edit().putLong(BODY_TIMER, bodyTimer).apply()
                    preferences.edit().putLong(SLEEP_TIMER, sleepTimer).apply()
                    preferences.edit().putLong(ACTIVITY_TIMER, activityTimer).apply()
                    preferences.edit().putLong(DAILY_TIMER, dailyTimer).apply()
                    preferences.edit().putLong(NUTRITION_TIMER, nutritionTimer)
                        .apply()
                    // The dev id is stored only after the backend accepts it.
                    preferences.edit().putString(DEVID, devId).apply()

                    // This is the first place permissions is assigned. Until this line runs,
                    // initConnection rejects every call.
                    permissions = Permissions.fromScopes(responseObject.full_scopes!!)
                    // Defaults to on when the caller has never chosen a value through
                    // initConnection.
                    val schedulerOn = preferences.getBoolean(SCHEDULER_ON_KEY, true)

                    users = responseObject.users!!
                    // One count per returned user. With zero users, the await below returns
                    // immediately.
                    val latch = CountDownLatch(users.size)
                    val instance = WorkManager.getInstance(context)
                    val constraints =
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

                    // Each known user is re-initialised with its stored user_id, so no auth token
                    // or network login is needed. Resources not matched below only count the latch
                    // down.
                    users.forEach { user ->
                        when (user.resource) {
                            "SAMSUNG" -> {
                                // Custom permissions are stored as enum names. A stored name that
                                // no longer matches a CustomPermissions constant makes valueOf
                                // throw.
                                val savedPermissions =
                                    (preferences.getStringSet(
                                        SAMSUNG_SDK_PERMISSIONS,
                                        setOf()
                                    ))!!.map { it -> CustomPermissions.valueOf(it) }.toSet()
                                initSamsungSDK(
                                    user.user_id, user.resource,
                                    context, permissions, savedPermissions, PeriodicSchedulerCallback(
                                        schedulerOn, this, constraints, instance, latch
                                    )
                                )
                            }
                            "GOOGLEFIT" -> {
                                val savedPermissions =
                                    (preferences.getStringSet(
                                        HC_CUSTOM_PERMISSIONS,
                                        setOf()
                                    ))!!.map { it -> CustomPermissions.valueOf(it) }.toSet()
                                // On an unavailable SDK, initHealthConnect counts the latch down
                                // itself, so the wait below is not held up.
                                initHealthConnect(
                                    user.user_id, user.resource,
                                    null, context, permissions, savedPermissions, latch,
                                    MimicSchedulerCallback(
                                        schedulerOn, constraints, user, this, instance
                                    )
                                )
                            }
                            "FREESTYLELIBRESDK" -> {
                                initFreeStyleLibre(
                                    user.user_id, null, context, null, latch,
                                    SchedulerNoOpCallback
                                )
                            }
                            else -> latch.countDown()
                        }
                    }
                    try {
                        // The wait is bounded at five seconds. A timeout returns false, and
                        // execution proceeds to subscriptions and a successful completion anyway.
                        latch.await(5, TimeUnit.SECONDS)
                        // Runs after the user loop so that healthConnect has a chance to be set.
                        // Otherwise, nothing is requested.
                        executeSubscriptionQueries()
                        completion(true, null)
                    } catch (e: InterruptedException) {
                        // Reached only if the waiting thread is interrupted, not on a timeout.
                        completion(false, UnexpectedError(e.message ?: ""))
                    }
                } else {
                    // This exact server message is mapped to a typed error. Any other message, or
                    // a missing response, becomes UnexpectedError.
                    if (responseObject?.message == "Invalid dev-id was provided")
                        completion(false, InvalidDevId(responseObject.message))
                    else
                        completion(false, UnexpectedError(responseObject?.message ?: ""))
                }
            }

    }

    /**
     * A non-null user_id means an already-known user, so only local flags are stored. A null
     * user_id means a new connection, which is authenticated with authToken.
     */
    private fun initFreeStyleLibre(
        user_id: String?,
        authToken: String?,
        context: Context,
        connectScan: String?,
        latch: CountDownLatch? = null,
        completion: (Boolean, TerraError?) -> Unit
    ) {
        // A restored user needs no request, so it counts the latch down at once.
        if (user_id != null) {
            // readGlucoseData checks this flag before it starts the sensor activity.
            preferences.edit().putBoolean(TERRA_ENABLE_FSL_SDK, true).apply()
            connectScan?.let {
                preferences.edit().putString(TERRA_FSL_SCAN_FROM_BACKGROUND, it).apply()
            }
            // The dev id is written to a separate preferences file from TERRA_PREFS, under its own
            // key.
            context.getSharedPreferences(TERRA_DEV_ID, Context.MODE_PRIVATE).edit()
                .putString(TERRA_DEV_ID, devId).apply()
            latch?.countDown()
        } else {
            // authToken is force-unwrapped here, so a new connection requires a token.
            HTTPRequestClient.Builder()
                .setUrl(
                    buildString {
                        append(
                            "${BASE_URL}/auth/authenticateSDKUser?resource=freestylelibresdk&resource_user_identifier=${
                                getUniqueId()
                            }sfsl"
                        )
                        referenceId?.let {
                            append("&reference_id=${referenceId}")

                        }
                    }
                ).setHeaders(
                    hashMapOf(
                        "dev-id" to devId, "token" to authToken!!
                    )
                )
                .method("POST")
                .withInput(InitUserModel::class.java).build().getResponseFromRequest(
                    TerraManagerInitFreeStyleLibreCallback(
                        completion, latch, this, connectScan, context
                    )
                )
        }
    }

    /**
     * Same split as the other init methods: user_id present means restore, null means authenticate
     * with the token.
     */
    private fun initSamsungSDK(
        user_id: String?,
        authToken: String?,
        context: Context,
        permissions: Set<Permissions>,
        customPermissions: Set<CustomPermissions>,
        completion: (Boolean, TerraError?) -> Unit
    ) {
        // Without custom permissions, the permission sets mapped from the backend scopes are used.
        // Otherwise only the custom choice is used. Both are unions, and both are empty Optionals
        // when the input is empty.
        val hcPermissions = if (customPermissions.isEmpty()) {
            permissions.map {
                SamsungHealthStoreManager.mapToCorrespondingSHealthSDKPermissions(it).permissions
            }.stream().reduce { t, u ->
                t.union(u)
            }
        } else {
            customPermissions.stream().map {
                it.correspondingSamsungHealthDataPermission()
            }.reduce { t, u -> t.union(u) }
        }
        // Only the first restore creates the manager. Later calls report success without
        // re-requesting permissions.
        if (user_id != null && samsungHealthStoreManager == null) {
            samsungHealthStoreManager = SamsungHealthStoreManager(
                context, devId, hcPermissions.orElseGet { emptySet() }, true, completion
            )
        } else if (user_id != null) {
            completion(true, null)
        } else {
            // authToken is force-unwrapped, so new connections need a token.
            HTTPRequestClient.Builder()
                .setUrl(
                    buildString {
                        append(
                            "${BASE_URL}/auth/authenticateSDKUser?resource=SAMSUNG&resource_user_identifier=${
                                getUniqueId()
                            }"
                        )
                        referenceId?.let {
                            append("&reference_id=${referenceId}")
                        }
                    }
                ).setHeaders(
                    hashMapOf(
                        "dev-id" to devId, "token" to authToken!!
                    )
                )
                .method("POST")
                .withInput(InitUserModel::class.java).build().getResponseFromRequest(
                    TerraManagerInitSamsungSdkCallback(
                        completion, this, customPermissions, context, hcPermissions
                    ))
        }

    }

//-------- Lib specific ---------

    private fun initHealthConnect(
        user_id: String?,
        resource: String,
        authToken: String?,
        context: Context,
        permissions: Set<Permissions>,
        customPermissions: Set<CustomPermissions>,
        latch: CountDownLatch? = null,
        completion: (Boolean, TerraError?) -> Unit
    ) {

        // Checked before any permission mapping. The caller gets a typed error, and the latch
        // still counts down.
        if (HealthConnectClient.getSdkStatus(this.context) != HealthConnectClient.SDK_AVAILABLE) {
            completion(
                false,
                HealthConnectUnavailable("Health Connect is not available on this device")
            )
            latch?.countDown()
            return
        }

        // mapNotNull drops scopes that have no Health Connect equivalent. If all of them are
        // dropped, the Optional is empty.
        val hcPermissions: Optional<Set<String>> = if (customPermissions.isEmpty()) {
            permissions.mapNotNull {
                HealthConnect.mapTerraPermissionToHCPermission(it)?.permissions
            }.stream().reduce { t, u ->
                t.union(u)
            }
        } else {
            customPermissions.stream().map {
                it.correspondingHealthConnectPermissions()
            }.reduce { t, u -> t.union(u) }

        }
        // As with Samsung, only the first restore builds the client and passes on the latch. Later
        // restores just succeed.
        if (user_id != null && healthConnect == null) {
            healthConnect = HealthConnect(
                context,
                devId,
                hcPermissions.orElseGet { emptySet() },
                healthConnectPermissionContract,
                latch,
                completion
            )
        } else if (user_id != null) {
            completion(true, null)
        } else {
            // The resource is sent lowercased. "gsdk" is appended only for GOOGLEFIT, matching the
            // suffix in checkAuth and normalizeData.
            HTTPRequestClient.Builder().setUrl(
                "${BASE_URL}/auth/authenticateSDKUser" +
                        "?resource=${resource.lowercase()}" +
                        "&resource_user_identifier=${getUniqueId()}${
                            if (resource == "GOOGLEFIT") {
                                "gsdk"
                            } else {
                                ""
                            }
                        }${referenceId?.let {
                    "&reference_id=${referenceId}"
                } ?: ""}"
            ).setHeaders(
                hashMapOf("dev-id" to devId, "token" to authToken!!)
            ).method("POST").withInput(
                InitUserModel::class.java
            ).build()
                .getResponseFromRequest(
                    TerraManagerInitHealthConnectCallback(
                        completion, latch, this, resource, customPermissions, context, hcPermissions
                    )
                )
        }

    }

    /**
     * These strings must match the server messages exactly. Anything else becomes UnexpectedError.
     */
    internal fun handleInitConnectionError(message: String): TerraError = when (message) {
        "Invalid authentication token passed" -> InvalidAuthToken(message)
        "Current user limit has been reached" -> UserLimitExceeded(message)
        "Invalid dev-id was provided" -> InvalidDevId(message)
        else -> UnexpectedError(message)
    }


    /***
     * This function requests change updates from Health Connect for the saved subscribed data types, except steps
     */
    private fun executeSubscriptionQueries() {
        // Does nothing unless both an update handler and a Health Connect client exist.
        if (Terra.updateHandler != null && healthConnect != null) {
            val types =
                preferences.getStringSet(SUBSCRIBED_TYPES, setOf())
            // STEPS is handled by the periodic StepWorker from subscribe, not by change
            // requests. The one stored changes token covers every other stored type.
            if (!types.isNullOrEmpty() && types.any { it != "STEPS" }) {
                healthConnect!!.requestChanges(Terra.updateHandler!!)
            }
        }
    }


//-------- Authentication ---------

    /***
     * This function authenticates the user for the given connection and provides permissions for the user
     *
     * @param connection The connection enum for the permissions you want to ask for
     * @param token       Authentication token sent with the connection request.
     * @param context          Current Activity context.
     * @param customPermissions Array of custom permissions for more specific data sets
     * @param schedulerOn whether to start the background worker for updates
     * @param startIntent scan setting stored for FreeStyle Libre, may be null
     * @param completion Callback with success/error
     */
    fun initConnection(
        connection: Connections,
        token: String,
        context: Context,
        customPermissions: Set<CustomPermissions> = emptySet(),
        schedulerOn: Boolean = true,
        startIntent: String? = null,
        completion: (Boolean, TerraError?) -> Unit = TerraManagerInitConnectionNoOp
    ) {
        // Saved before the initialisation check, so the choice persists even when the call is
        // rejected.
        preferences.edit().putBoolean(SCHEDULER_ON_KEY, schedulerOn).apply()
        // permissions is only assigned by a successful backend init. Calling this earlier fails
        // fast instead of throwing on the uninitialised lateinit.
        if (!::permissions.isInitialized) {
            completion(
                false,
                TerraClassNotInitiated("Please make sure the Terra class is initialised properly")
            )
            return
        }
        when (connection) {
            Connections.GOOGLE_FIT -> {
                // Launched on this scope's pool rather than the caller's thread. The completion
                // may therefore run on a pool thread.
                launch {
                    initHealthConnect(
                        null,
                        "GOOGLEFIT",
                        token,
                        context,
                        permissions,
                        customPermissions,
                        completion = completion
                    )
                }
            }
            Connections.SAMSUNG -> {
                launch {
                    initSamsungSDK(
                        null,
                        token,
                        context,
                        permissions,
                        customPermissions,
                        completion = completion
                    )
                }
            }
            Connections.FREESTYLE_LIBRE -> {
                launch { initFreeStyleLibre(null, token, context, startIntent, completion = completion) }
            }
        }
    }

    /**
     * Get the user id for the given type
     */
    fun getUserId(type: Connections): String? {
        // Returns the first matching user. It is null before init succeeds or when that resource
        // has no user.
        return when (type) {
            Connections.GOOGLE_FIT -> {
                users.firstOrNull { it.resource == "GOOGLEFIT" }?.user_id
            }
            Connections.SAMSUNG -> {
                users.firstOrNull { it.resource == "SAMSUNG" }?.user_id
            }
            Connections.FREESTYLE_LIBRE -> {
                users.firstOrNull { it.resource == "FREESTYLELIBRESDK" }?.user_id

            }
        }
    }

//-------- Get methods/ Sync methods ---------

    /**
     * This function returns information regarding daily activity and recovery.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting epoch timestamp for historical data in unix time.
     * @param endDate         Ending epoch timestamp for historical data in unix time.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraDailyDataPayload] and success/error, has to conform to [TerraDailyDataPayload]
     *
     */
    fun getDaily(
        type: Connections,
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraDailyDataPayload?, TerraError?) -> Unit = DailyNoOpCallback
    ) {
        // The input is in seconds, not milliseconds. For example, 1,700,000,000 becomes a Date in
        // November 2023.
        val startDateDate = Date.from(Instant.ofEpochSecond(startDate))
        val endDateDate = Date.from(Instant.ofEpochSecond(endDate))

        this.getDaily(
            type, startDateDate, endDateDate, toWebhook, completion
        )
    }

    /**
     * This function returns information regarding daily activity and recovery.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting date for historical data.
     * @param endDate         Ending date for historical data.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraDailyDataPayload] and success/error, has to conform to [TerraDailyDataPayload]
     */
    fun getDaily(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraDailyDataPayload?, TerraError?) -> Unit = DailyNoOpCallback
    ) {
        // Only Google Fit and Samsung support daily data. Every failure is reported through
        // completion, never by throwing.
        when (type) {
            Connections.GOOGLE_FIT -> {
                // A null client means the user was neither restored at start-up nor connected with
                // initConnection.
                if (healthConnect == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Health Connect")
                    )
                    return
                }
                // The fourth argument is always false from this public entry point.
                healthConnect!!.getDaily(
                    type, startDate, endDate, false, toWebhook,
                    DailyCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            Connections.SAMSUNG -> {
                if (samsungHealthStoreManager == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Samsung")
                    )
                    return
                }
                samsungHealthStoreManager!!.getDaily(
                    startDate, endDate, false, toWebhook,
                    DailyCallback(toWebhook, completion, this, type)
                )
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(
                    false, null,
                    UnSupportedResource("Resource does not support this datatype")
                )
                return
            }
        }

    }


    /**
     * This function returns information regarding sleep data collected by a source.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting epoch timestamp for historical data in unix time.
     * @param endDate         Ending epoch timestamp for historical data in unix time.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraSleepDataPayload] and success/error, has to conform to [TerraSleepDataPayload]
     *
     */
    fun getSleep(
        type: Connections,
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit = SleepNoOpCallback
    ) {
        // Epoch seconds are converted to Date and then delegated to the Date overload.
        val startDateDate = Date.from(Instant.ofEpochSecond(startDate))
        val endDateDate = Date.from(Instant.ofEpochSecond(endDate))

        this.getSleep(
            type, startDateDate, endDateDate, toWebhook, completion
        )

    }


    /**
     * This function returns information regarding sleep data collected by a source.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting date for historical data.
     * @param endDate         Ending date for historical data.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraSleepDataPayload] and success/error, has to conform to [TerraSleepDataPayload]
     *
     */
    fun getSleep(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit = SleepNoOpCallback
    ) {
        // Same routing and failure rules as getDaily.
        when (type) {
            Connections.GOOGLE_FIT -> {
                if (healthConnect == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Health Connect")
                    )
                    return
                }
                healthConnect!!.getSleep(
                    type, startDate, endDate, false, toWebhook,
                    SleepHealthConnectCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            Connections.SAMSUNG -> {
                if (samsungHealthStoreManager == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Samsung")
                    )
                    return
                }
                samsungHealthStoreManager!!.getSleep(
                    startDate, endDate, false, toWebhook, SleepSamsungCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(
                    false, null,
                    UnSupportedResource("Resource does not support this datatype")
                )
                return
            }
        }

    }

    /**
     * This function returns information regarding body data collected by a device.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting epoch timestamp for historical data in unix time.
     * @param endDate         Ending epoch timestamp for historical data in unix time.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraBodyDataPayload] and success/error, has to conform to [TerraBodyDataPayload]
     *
     */
    fun getBody(
        type: Connections,
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraBodyDataPayload?, TerraError?) -> Unit = BodyNoOpCallback
    ) {
        // Epoch seconds are converted to Date and then delegated.
        val startDateDate = Date.from(Instant.ofEpochSecond(startDate))
        val endDateDate = Date.from(Instant.ofEpochSecond(endDate))
        this.getBody(
            type, startDateDate, endDateDate, toWebhook, completion
        )
    }


    /**
     * This function returns information regarding body data collected by a device.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting date for historical data.
     * @param endDate         Ending date for historical data.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraBodyDataPayload] and success/error, has to conform to [TerraBodyDataPayload]
     *
     */
    fun getBody(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraBodyDataPayload?, TerraError?) -> Unit = BodyNoOpCallback
    ) {
        // Same routing and failure rules as getDaily.
        when (type) {
            Connections.GOOGLE_FIT -> {
                if (healthConnect == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Health Connect")
                    )
                    return
                }
                healthConnect!!.getBody(
                    type, startDate, endDate, false, toWebhook,
                    BodyHealthConnectCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            Connections.SAMSUNG -> {
                if (samsungHealthStoreManager == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Samsung")
                    )
                    return
                }
                samsungHealthStoreManager!!.getBody(
                    startDate, endDate, false, toWebhook, BodySamsungCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(
                    false, null,
                    UnSupportedResource("Resource does not support this datatype")
                )
                return
            }
        }

    }

    /**
     * This function returns information regarding activity data collected by a source.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting epoch timestamp for historical data in unix time.
     * @param endDate         Ending epoch timestamp for historical data in unix time.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraActivityDataPayload] and success/error, has to conform to [TerraActivityDataPayload]
     *
     */
    fun getActivity(
        type: Connections,
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit = ActivityNoOpCallback
    ) {
        // Epoch seconds are converted to Date and then delegated.
        val start = Date.from(Instant.ofEpochSecond(startDate))
        val end = Date.from(Instant.ofEpochSecond(endDate))
        this.getActivity(
            type, start, end, toWebhook, completion
        )
    }


    /**
     * This function returns information regarding activity data collected by a source.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting date for historical data.
     * @param endDate         Ending date for historical data.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraActivityDataPayload] and success/error, has to conform to [TerraActivityDataPayload]
     *
     */
    fun getActivity(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit = ActivityNoOpCallback
    ) {

        // Same routing and failure rules as getDaily.
        when (type) {
            Connections.GOOGLE_FIT -> {
                if (healthConnect == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Health Connect")
                    )
                    return
                }
                healthConnect!!.getActivity(
                    type, startDate, endDate, false, toWebhook,
                    ActivityHealthConnectCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            Connections.SAMSUNG -> {
                if (samsungHealthStoreManager == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null, Unauthorised("Not connected to Samsung")
                    )
                    return
                }
                samsungHealthStoreManager!!.getActivity(
                    startDate, endDate, false, toWebhook, ActivitySamsungCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            else -> {
                Log.e(TAG, "Resource does not support this datatype")
                completion(
                    false, null,
                    UnSupportedResource("Resource does not support this datatype")
                )
                return
            }
        }

    }

    /**
     * No connection currently supports athlete data; this always completes with false.
     *
     * @param type            The data source to be connected to.
     * @param completion      [Optional] Callback with success
     *
     */
    fun getAthlete(
        type: Connections, completion: (Boolean) -> Unit = AthleteNoOpCallback
    ) {
        // type is ignored because no connection supports athlete data.
        Log.e(TAG, "No supported providers")
        completion(false)

    }


    /**
     * This function returns information regarding nutrition data collected by a source.
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting epoch timestamp for historical data in unix time.
     * @param endDate         Ending epoch timestamp for historical data in unix time.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraNutritionDataPayload] and success/error, has to conform to [TerraNutritionDataPayload]
     *
     */
    fun getNutrition(
        type: Connections,
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit = NutritionNoOpCallback
    ) {
        // Epoch seconds are converted to Date and then delegated.
        val start = Date.from(Instant.ofEpochSecond(startDate))
        val end = Date.from(Instant.ofEpochSecond(endDate))
        this.getNutrition(
            type, start, end, toWebhook, completion
        )
    }


    /**
     * This function returns information regarding nutrition data collected by a source.
     *
     *
     * @param type            The data source to be connected to.
     * @param startDate       Starting date for historical data.
     * @param endDate         Ending date for historical data.
     * @param toWebhook       [Optional] Boolean with a default value of true which has the option to skip sending it through to the webhook.
     * @param completion      [Optional] Callback with [TerraNutritionDataPayload] and success/error, has to conform to [TerraNutritionDataPayload]
     *
     */
    fun getNutrition(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit = NutritionNoOpCallback
    ) {

        // Only Health Connect supports nutrition data. Samsung is rejected here along with
        // everything else.
        when (type) {
            Connections.GOOGLE_FIT -> {
                if (healthConnect == null) {
                    Log.e(TAG, "Terra not connected.")
                    completion(
                        false, null,
                        Unauthorised("Not connected to Health Connect")
                    )
                    return
                }
                healthConnect!!.getNutrition(
                    type, startDate, endDate, false, toWebhook,
                    NutritionHealthConnectCallback(
                        toWebhook, completion, this, type
                    )
                )
            }
            else -> {
                completion(
                    false, null,
                    UnSupportedResource("Resource does not support this datatype")
                )
            }
        }
    }

    /**
     * This function only works when fslsdk is initiated
     */
    fun readGlucoseData(completion: (FSLSensorDetails?) -> Unit) {
        // The flag is set only by initFreeStyleLibre on a restored user. Without it, completion
        // gets null immediately.
        if (!preferences.getBoolean(TERRA_ENABLE_FSL_SDK, false)) {
            completion(null)
            return
        }
        // The consumer must be in place before the activity starts so that it can receive the
        // sensor details.
        FSLSensor.setDataConsumer { fslSensorDetails ->
            completion(fslSensorDetails)
        }
        val startIntent = Intent(context, FSLSensor::class.java)
        // SINGLE_TOP reuses an existing top instance instead of stacking another sensor activity.
        // A context outside an activity, such as the application, can start it only in a new task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (context !is Activity) startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(startIntent)
    }

//-------- Subscription ---------

    /**
     * This function subscribes to understood data types and sends them to the update handler
     */
    @Throws(NoUpdateHandlerDetected::class, NotAuthenticated::class)
    fun subscribe(
        forDataTypes: Set<DataTypes>
    ) {
        // Both checks throw rather than report through a callback, unlike the data getters.
        if (Terra.updateHandler == null)
            throw NoUpdateHandlerDetected("Please set an update handler first")

        if (healthConnect == null)
            throw NotAuthenticated("Please authenticate with Samsung Health or Google Fit for this feature")

        // The full set is stored, including STEPS. executeSubscriptionQueries reads it at the next
        // start-up and skips STEPS there.
        preferences.edit()
            .putStringSet(SUBSCRIBED_TYPES, forDataTypes.map { it.name }
                .toSet()).apply()

        val dataTypes = forDataTypes.toMutableSet()
        if (forDataTypes.contains(DataTypes.STEPS)) {
            val instance = WorkManager.getInstance(context)
            // Fifteen minutes is the minimum period WorkManager allows for periodic work.
            val stepSubRequest = PeriodicWorkRequest.Builder(
                StepWorker::class.java, FIFTEEN_MINUTES, TimeUnit.MILLISECONDS
            ).build()
            // The unique name together with REPLACE means that subscribing again swaps in the step
            // worker rather than adding a second one.
            instance.enqueueUniquePeriodicWork(
                "co.dalnorex.sensor.steps.update",
                ExistingPeriodicWorkPolicy.REPLACE,
                stepSubRequest
            )
            dataTypes.remove(DataTypes.STEPS)
        }
        // The other types are followed through Health Connect's changes from a token stored now.
        if (dataTypes.isNotEmpty()) {
            healthConnect!!.generateChangesToken(dataTypes) { token ->
                preferences.edit().putString(HC_CHANGES_TOKEN, token).apply()
            }
        }
    }

    /**
     * This function will return all given permissions; nothing is returned if Health Connect is not connected
     */
    fun allGivenPermissions(completion: (Set<String>) -> Unit) {
        // When Health Connect is not connected, completion is never called.
        healthConnect?.getAllPermissions(completion)
    }

//-------- Normalization ---------

    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any> normalizeData(
        data: String,
        resource: String,
        datatype: String,
        noinline completion: (T, TerraError?) -> Unit
    ) {
        // The raw data is posted as the body and parsed into T. The "gsdk" suffix applies only
        // when the resource is google_fit, which keeps the identifier consistent with
        // authentication.
        HTTPRequestClient.Builder().setUrl(
            "${BASE_URL}/normalize/${datatype}/${resource}?resource_user_id=${getUniqueId()}${
                if (resource == "google_fit") "gsdk" else ""
            }"
        ).setHeaders(
            hashMapOf(
                "dev-id" to devId
            )
        ).withOutput(data).withInput(T::class.java).build()
            .getResponseFromRequest(NormalizeDataCallback(completion as (Any?, TerraError?) -> Unit))
    }


    /**
     * Minimal response shape used by checkAuth.
     */
    data class BaseResponse(val status: String, val message: String?)

    /**
     * Asks the backend whether this device is authenticated for the connection. The identifier
     * suffix must match the one used when that connection was created.
     */
    fun checkAuth(connection: Connections, callback: (Boolean) -> Unit) {
        // Suffix appended to the device identifier for each connection
        val resource = when (connection) {
            Connections.GOOGLE_FIT -> "gsdk"
            Connections.SAMSUNG -> ""
            Connections.FREESTYLE_LIBRE -> {
                "sfsl"
            }
        }
        val conn = when (connection) {
            Connections.GOOGLE_FIT -> "googlefit"
            Connections.SAMSUNG -> "samsung"
            Connections.FREESTYLE_LIBRE -> {
                "freestylelibresdk"
            }
        }
        /**
         * ANDROID_ID plus the suffix reproduces the resource_user_identifier sent at
         * authentication, for example the id followed by "gsdk" for Google Fit.
         */
        HTTPRequestClient.Builder().setUrl(
            "${BASE_URL}/auth/$conn/check_auth?resource_user_identifier=${
                getUniqueId()
            }${resource}"
        ).method("POST").setHeaders(
            hashMapOf(
                "dev-id" to devId
            )
        ).withInput(BaseResponse::class.java).build()
            .getResponseFromRequest(CheckAuthCallback(callback))
    }
}
