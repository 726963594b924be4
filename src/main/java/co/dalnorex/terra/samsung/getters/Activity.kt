/*
 * Reads Samsung Health exercise sessions in a time range and turns each into an ActivityData with
 * the heart-rate samples recorded during it. getActivityData runs all its work on a
 * DataExecutorThread that it starts immediately. There, one read fetches the sessions, and for
 * each session a second read fetches heart rate between that session's start and end. Both reads
 * go through readIfPermissionGranted, and a null from either is treated as no data. The collected
 * list is serialized with TerraManager's shared Gson, then either posted under a fresh reference
 * or handed to the completion as JSON.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.DataExecutorThread
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.readIfPermissionGranted
import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.util.UUID

/**
 * Reads the Samsung Health exercise sessions that start in the range, each with the heart rate
 * samples inside it, as a JSON list of ActivityData.
 */
class Activity(
    private val startTime: Instant,
    private val endTime: Instant,
    private val healthStore: HealthDataStore,
    private val samsungManager: SamsungHealthStoreManager
) {
    /**
     * One resolver, built per getter, serves the exercise read and every per-session heart-rate
     * read.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)

    /**
     * The completion receives the JSON or, with toWebhook, the reference. No error value is
     * passed.
     */
    fun getActivityData(toWebhook: Boolean, triggeredByScheduler: Boolean, completion: (String) -> Unit) {
        // Reads block on await, so they run on their own worker thread, as in the other getters.
        DataExecutorThread {
            // The range filters on start_time, adjusted by time_offset, so a session that starts
            // inside the range counts even if it ends after endTime. Only the listed properties
            // are requested; "count" later becomes steps.
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType(EXERCISE)
                .setLocalTimeRange("start_time", "time_offset", startTime.toEpochMilli(), endTime.toEpochMilli())
                .setProperties(arrayOf("start_time", "end_time", "exercise_type", "duration", "calorie", "distance",
                    "min_heart_rate", "mean_heart_rate", "max_heart_rate", "mean_speed", "max_speed", "altitude_gain", "count"))
                .build()

            // Filled in the order the result returns the sessions.
            val activities = mutableListOf<ActivityData>()
            // A null result means the exercise read did not run; an empty list is sent then.
            healthDataResolver.readIfPermissionGranted(request, EXERCISE)?.await()?.use { result ->
                result.forEach { exercise ->
                    val start = exercise.getLong("start_time")
                    // The session's end time closes the heart-rate window for that session.
                    val end = exercise.getLong("end_time")
                    // One extra read per session, so N sessions cost N+1 reads.
                    val hrRequest = HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.HeartRate.HEALTH_DATA_TYPE)
                        .setLocalTimeRange(HealthConstants.HeartRate.START_TIME, HealthConstants.HeartRate.TIME_OFFSET, start, end)
                        .setProperties(arrayOf(HealthConstants.HeartRate.HEART_RATE, HealthConstants.HeartRate.START_TIME))
                        .build()
                    // A null result, for example from the permission check, gives an empty set.
                    // Each float rate is truncated by toLong, so 72.9 becomes 72. use closes the
                    // heart-rate result after mapping.
                    val hrSamples = healthDataResolver.readIfPermissionGranted(hrRequest, HealthConstants.HeartRate.HEALTH_DATA_TYPE)
                        ?.await()?.use { hr ->
                            hr.map { HRSampleS(it.getFloat(HealthConstants.HeartRate.HEART_RATE).toLong(), it.getLong(HealthConstants.HeartRate.START_TIME)) }.toSet()
                        } ?: setOf()

                    // The heart-rate floats are truncated like the samples. activityType is the
                    // numeric exercise_type as text. The same calorie value fills both
                    // activeEnergyBurnt and totalEnergyBurnt. Fields Samsung does not supply here
                    // are set to null.
                    activities.add(
                        ActivityData(
                            startTimeMilli = start,
                            endTimeMilli = end,
                            hr = hrSamples,
                            activityType = exercise.getInt("exercise_type").toString(),
                            minHr = exercise.getFloat("min_heart_rate").toLong(),
                            avgHr = exercise.getFloat("mean_heart_rate").toLong(),
                            maxHr = exercise.getFloat("max_heart_rate").toLong(),
                            restingHr = null,
                            avgHrv = null,
                            activityMilliSeconds = exercise.getLong("duration"),
                            activeEnergyBurnt = exercise.getFloat("calorie").toDouble(),
                            bmrCalories = null,
                            distanceM = exercise.getFloat("distance").toDouble(),
                            avgSpeed = exercise.getFloat("mean_speed").toDouble(),
                            minSpeed = null,
                            maxSpeed = exercise.getFloat("max_speed").toDouble(),
                            speed = null,
                            minPace = null,
                            avgPace = null,
                            maxPace = null,
                            elevationGainedM = exercise.getFloat("altitude_gain").toDouble(),
                            floorsClimbed = null,
                            steps = exercise.getLong("count"),
                            swimStrokes = null,
                            totalEnergyBurnt = exercise.getFloat("calorie").toDouble(),
                        )
                    )
                }
            }

            // With no sessions, the JSON is "[]".
            val json = TerraManager.gson.toJson(activities)
            // In webhook mode the caller receives the reference the data was posted under.
            if (toWebhook) {
                // A fresh reference per call, matching the posted batch to what the caller
                // receives.
                val reference = UUID.randomUUID().toString()
                // Posted as "activity", with the scheduler flag passed through.
                samsungManager.postDataToTerra(json, "activity", reference, triggeredByScheduler)
                // The completion runs after postDataToTerra returns.
                completion(reference)
            } else {
                // Without the webhook, the JSON itself goes to the caller.
                completion(json)
            }
        }.start()
    }

    companion object {
        const val TAG = "SHealthActivityGetter"
        /**
         * Passed both as the exercise request's data type and to readIfPermissionGranted with that
         * request.
         */
        private const val EXERCISE = "com.samsung.health.exercise"
    }
}
