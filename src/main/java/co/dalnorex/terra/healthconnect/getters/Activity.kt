/*
 * Reads the exercise sessions that one app recorded in Health Connect over a time window and turns
 * each session into an ActivityData summary. The summaries are then either returned as JSON or
 * posted through HealthConnect.postDataToTerra. getActivity queries the sessions and, for each
 * one, calls extractActivityData. That method runs seven record reads and one aggregate query, all
 * bounded by the session's own start and end and by the same origin filter, and hands the result
 * back through a completion lambda. getActivity joins each extraction job inside runBlocking, so
 * sessions are handled one at a time and the set is complete before serialization. Every coroutine
 * runs in the class's own Job on the IO dispatcher.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.CadenceSampleS
import co.dalnorex.terra.healthconnect.models.DistanceSampleS
import co.dalnorex.terra.healthconnect.models.ElevationSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.PowerSampleS
import co.dalnorex.terra.healthconnect.models.SpeedSampleS
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Reads go through HealthConnect's companion functions using healthConnectClient, while the
 * healthConnect instance is used only for posting, together with devId.
 */
class Activity (
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
    ) : CoroutineScope {
    /**
     * Parent of every coroutine launched by getActivity and extractActivityData, so cancelling it
     * would cancel any getter still running.
     */
    private val job = Job()
    /**
     * The shared job on the IO dispatcher, whose threads every getter reuses.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Serializes the collected set of ActivityData into a JSON array in getActivity.
     */
    private val gson = Gson()
    /**
     * Launches a coroutine and returns its Job. startDate and endDate are epoch milliseconds. In
     * both branches the callback receives true and a null error; with toWebhook its string is a
     * fresh random reference, and without it the string is the JSON itself.
     */
    fun getActivity(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String?, TerraError?) -> Unit
    ) = launch {
        // Restricts every read to records written by packageName; the same set is handed on to
        // each per-session extraction.
        val packageNameFilter = setOf(DataOrigin(packageName))
        val request = ReadRecordsRequest(
            recordType = ExerciseSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
                Instant.ofEpochMilli(startDate),
                Instant.ofEpochMilli(endDate)
            ),
            dataOriginFilter = packageNameFilter
        )
        // Filled only by the completion lambda below, one entry per extracted session.
        val activities = mutableSetOf<ActivityData>()

        // runBlocking holds this IO thread until all sessions are read and extracted.
        // extractActivityData launches in the class scope, not as a child of runBlocking, so only
        // the join() makes the loop wait; without it, serialization could run before any result
        // was added.
        runBlocking {
            // Each session's own startTime and endTime become the window for its detail reads, so
            // samples from outside the session are not included.
            HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, request).collect{ record ->
                record.records.forEach { activity ->
                    extractActivityData(packageNameFilter, activity.startTime, activity.endTime, activity) {
                        activities.add(it)
                    }.join()
                }
            }
        }
        // With no matching sessions the set is empty and Gson produces "[]", which is still
        // reported as success.
        val json = gson.toJson(activities)
        if (toWebhook) {
            // The random UUID is sent with the post and returned to the caller, letting the caller
            // match the callback to the posted payload.
            val reference = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(json, "activity", devId, packageName, reference, triggeredByScheduler)
            callback(true, reference, null)
        } else {
            callback(true, json, null)
        }
    }

    /**
     * Reads seven record types one after another, each with the same window and origin filter,
     * then makes one aggregate query. It builds a single ActivityData and calls completion exactly
     * once, on an IO thread. The returned Job is what getActivity joins.
     */
    fun extractActivityData(
        dataOrigin: Set<DataOrigin>,
        startDate: Instant,
        endDate: Instant,
        activity: ExerciseSessionRecord,
        completion: (ActivityData) -> Unit
    ) = launch{
        // Each stream gets its own set, and every sample keeps its timestamp in epoch
        // milliseconds.
        val hrSamples = mutableSetOf<HRSampleS>()

        val hrvSamples = mutableSetOf<HRVSampleS>()
        // Stays null when the window holds no HRV records, so avgHrv is absent rather than zero.
        var hrvAvg: Double? = null

        val cadSamples = mutableSetOf<CadenceSampleS>()

        val speedSamples = mutableSetOf<SpeedSampleS>()

        val distanceSamples = mutableSetOf<DistanceSampleS>()

        val powerSamples = mutableSetOf<PowerSampleS>()

        val elevationSamples = mutableSetOf<ElevationSampleS>()

        // The seven requests differ only in record type; the window and origin filter are
        // identical.
        val hrRequest = ReadRecordsRequest(
            recordType = HeartRateRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startDate, endDate),
            dataOriginFilter = dataOrigin
        )

        val hrvRequest = ReadRecordsRequest(
            recordType = HeartRateVariabilityRmssdRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startDate, endDate),
            dataOriginFilter = dataOrigin
        )

        val cadRequest = ReadRecordsRequest(
            recordType = CyclingPedalingCadenceRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startDate, endDate),
            dataOriginFilter = dataOrigin
        )

        val speedRequest = ReadRecordsRequest(
            recordType = SpeedRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startDate, endDate),
            dataOriginFilter = dataOrigin
        )

        val distanceRequest = ReadRecordsRequest(
            recordType = DistanceRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startDate, endDate),
            dataOriginFilter = dataOrigin
        )

        val powerRequest = ReadRecordsRequest(
            recordType = PowerRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startDate, endDate),
            dataOriginFilter = dataOrigin
        )

        val elevationRequest = ReadRecordsRequest(
            recordType = ElevationGainedRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startDate, endDate),
            dataOriginFilter = dataOrigin
        )

        // Heart rate records carry many samples each, so they are flattened, and each sample keeps
        // its own time.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrRequest).collect{ response ->
            response.records.forEach { record ->
                record.samples.forEach { sample ->
                    hrSamples.add(HRSampleS(timestampInMilli = sample.time.toEpochMilli(), hr = sample.beatsPerMinute))
                }
            }
        }

        // HRV records are single readings, so the record's own time is the timestamp.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrvRequest).collect{ response ->
            response.records.forEach { record ->
                hrvSamples.add(HRVSampleS(timestampInMilli = record.time.toEpochMilli(), hrv = record.heartRateVariabilityMillis))
            }
        }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, cadRequest).collect{ response ->
            response.records.forEach { record ->
                record.samples.forEach { sample ->
                    cadSamples.add(CadenceSampleS(cadence = sample.revolutionsPerMinute, timestampInMilli = sample.time.toEpochMilli()))
                }
            }
        }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, speedRequest).collect{ response ->
            response.records.forEach { record ->
                record.samples.forEach { sample ->
                    speedSamples.add(SpeedSampleS(speed = sample.speed.inMetersPerSecond, timestampInMilli = sample.time.toEpochMilli() ))
                }
            }
        }
        // Distance records span an interval, so only its start is kept. Each value is the distance
        // covered within that interval, not a running total.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, distanceRequest).collect{ response ->
            response.records.forEach{ record ->
                distanceSamples.add(DistanceSampleS(distanceM = record.distance.inMeters, timestampInMilli = record.startTime.toEpochMilli()))
            }
        }
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, powerRequest).collect{ response ->
            response.records.forEach{ record ->
                record.samples.forEach { sample ->
                    powerSamples.add(PowerSampleS(watt = sample.power.inWatts, timestampInMilli = sample.time.toEpochMilli()))
                }
            }
        }
        // Elevation records are also intervals; the value is the gain within that interval,
        // stamped with its start.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, elevationRequest).collect{ response ->
            response.records.forEach{ record ->
                elevationSamples.add(ElevationSampleS(elevationM = record.elevation.inMeters, timestampInMilli = record.startTime.toEpochMilli()))
            }
        }


        // Computes totals, averages, minimums and maximums over the whole window in one query. The
        // result is read with safe calls below, so if it is null every aggregate field of
        // ActivityData becomes null.
        val aggregated = HealthConnect.readAggregateData(
            healthConnectClient = healthConnectClient,
            metrics = setOf(
                StepsRecord.COUNT_TOTAL,
                DistanceRecord.DISTANCE_TOTAL,
                ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
                HeartRateRecord.BPM_AVG,
                HeartRateRecord.BPM_MAX,
                HeartRateRecord.BPM_MIN,
                PowerRecord.POWER_AVG,
                PowerRecord.POWER_MAX,
                PowerRecord.POWER_MIN,
                SpeedRecord.SPEED_AVG,
                SpeedRecord.SPEED_MAX,
                SpeedRecord.SPEED_MIN
            ),
            timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            dataOriginFilter = dataOrigin
        )

        // In getActivity these bounds are the session's own times, so they agree with duration
        // below.
        val startLong = startDate.toEpochMilli()
        val endLong = endDate.toEpochMilli()

        val activityName = activityTypeConverter(activity.exerciseType)
        val hr_min = aggregated?.get(HeartRateRecord.BPM_MIN)
        val hr_avg = aggregated?.get(HeartRateRecord.BPM_AVG)
        val hr_max = aggregated?.get(HeartRateRecord.BPM_MAX)
        // Averages all HRV values, for example 40.0, 50.0 and 60.0 give 50.0. The guard matters
        // because average() on an empty list returns NaN, which would be stored instead of null.
        if (hrvSamples.isNotEmpty()) {
            hrvAvg = hrvSamples.map{
                it.hrv
            }.average()
        }
        // The session's length in milliseconds: a session from 10:00:00 to 10:45:00 gives
        // 2,700,000.
        val duration = activity.endTime.toEpochMilli() - activity.startTime.toEpochMilli()
        // Energy values are converted to kilocalories, distance and elevation to meters, and
        // speeds to meters per second.
        val energyActive = aggregated?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
        val energyBasal = aggregated?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories
        val distance = aggregated?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters
        val speed_avg = aggregated?.get(SpeedRecord.SPEED_AVG)?.inMetersPerSecond
        val speed_min = aggregated?.get(SpeedRecord.SPEED_MIN)?.inMetersPerSecond
        val speed_max = aggregated?.get(SpeedRecord.SPEED_MAX)?.inMetersPerSecond
        val elevation = aggregated?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters
        // Floors and steps are taken as the aggregate's raw values, with no unit conversion.
        val floors = aggregated?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
        val steps = aggregated?.get(StepsRecord.COUNT_TOTAL)
        val energy = aggregated?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories


        // Fields this source cannot supply are set to null or empty, so consumers must treat them
        // as absent. elevationGainedM holds the total elevation gained over the window.
        val activityData = ActivityData(
            startTimeMilli = startLong,
            endTimeMilli = endLong,
            hr = hrSamples,
            hrv = hrvSamples,
            activityType = activityName,
            location = emptySet(),
            power = powerSamples,
            cadence = cadSamples,
            elevation = elevationSamples,
            minHr = hr_min,
            avgHr = hr_avg,
            maxHr = hr_max,
            restingHr = null,
            avgHrv = hrvAvg,
            activityMilliSeconds = duration,
            activeEnergyBurnt = energyActive,
            bmrCalories = energyBasal,
            distanceM = distance,
            avgSpeed = speed_avg,
            minSpeed = speed_min,
            maxSpeed = speed_max,
            speed = speedSamples,
            minPace = null,
            avgPace = null,
            maxPace = null,
            elevationGainedM = elevation,
            floorsClimbed = floors,
            steps = steps,
            swimStrokes = null,
            totalEnergyBurnt = energy
        )
        // In getActivity this adds the result to the shared set before the join returns.
        completion(activityData)
    }

    companion object {
        const val TAG = "HCActivityGetter"

        /**
         * Looks up a Health Connect exercise type id, for example 56 gives "running". Any id
         * missing from the map, such as 999, falls back to "workout", as does 0 through its own
         * entry. Id 13 appears four times, so it resolves to "calisthenics". The map is rebuilt on
         * every call.
         */
        fun activityTypeConverter(activityType: Int): String {
            // Health Connect exercise type ids; a later entry with the same id wins
            return mapOf(
                2 to "badminton",
                4 to "baseball",
                5 to "basketball",
                13 to "bench_sit_up",
                8 to "biking",
                9 to "biking_stationary",
                10 to "boot_camp",
                11 to "boxing",
                13 to "burpee",
                14 to "cricket",
                13 to "crunch",
                16 to "dancing",
                70 to "strength_training",
                25 to "elliptical",
                26 to "exercise_class",
                27 to "fencing",
                28 to "football_american",
                29 to "football_australian",
                31 to "frisbee_disc",
                32 to "golf",
                33 to "guided_breathing",
                34 to "gymnastics",
                35 to "handball",
                37 to "hiking",
                38 to "ice_hockey",
                39 to "ice_skating",
                44 to "martial_arts",
                46 to "paddling",
                47 to "para_gliding",
                48 to "pilates",
                50 to "racquetball",
                51 to "rock_climbing",
                52 to "roller_hockey",
                53 to "rowing",
                54 to "rowing_machine",
                55 to "rugby",
                56 to "running",
                57 to "running_treadmill",
                58 to "sailing",
                59 to "scuba_diving",
                60 to "skating",
                61 to "skiing",
                62 to "snowboarding",
                63 to "snowshoeing",
                64 to "soccer",
                65 to "softball",
                66 to "squash",
                68 to "stair_climbing",
                69 to "stair_climbing_machine",
                71 to "stretching",
                72 to "surfing",
                73 to "swimming_open_water",
                74 to "swimming_pool",
                75 to "table_tennis",
                76 to "tennis",
                78 to "volleyball",
                79 to "walking",
                80 to "water_polo",
                81 to "weightlifting",
                82 to "wheelchair",
                0 to "workout",
                83 to "yoga",
                13 to "calisthenics",
                36 to "high_intensity_interval_training",
                70 to "strength_training"
            )[activityType] ?: "workout"
        }
    }
}
