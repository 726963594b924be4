/*
 * Builds one summary per calendar day for a single source app from Health Connect and returns it
 * as JSON, either directly or by posting it to Terra. getDaily launches a coroutine on this
 * class's scope. For each day in the requested range, it reads one aggregate result plus the raw
 * heart-rate, HRV and SpO2 records, all limited to the same day window and source package. Each
 * day's values are packed into a DailyData. The collected days are serialized with Gson once the
 * loop ends, and the callback is invoked only after that, from the IO dispatcher.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.timeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the client used for every read, the devId sent with webhook posts, and the HealthConnect
 * instance whose postDataToTerra delivers the data.
 */
internal class Daily(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect,
) : CoroutineScope {

    /**
     * Parent of every coroutine started by getDaily, so each returned Job is a child of it.
     */
    private val job = Job()

    private val gson = Gson()

    /**
     * Every getDaily call runs on the IO dispatcher's shared threads; all jobs share one parent
     * Job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    companion object {
        const val TAG = "HCDailyGetter"
        const val ONE_DAY: Long = 86400
    }

    /**
     * Returns immediately with the launched Job, and the result arrives later through the
     * callback. startDate and endDate are epoch milliseconds, and both end days are included. With
     * toWebhook, the callback's string is the payload reference UUID. Without it, the string is
     * the JSON array itself.
     */
    fun getDaily(packageName:String, startDate: Long, endDate: Long, triggeredByScheduler: Boolean, toWebhook: Boolean, callback: (Boolean, String?, TerraError?) -> Unit): Job {
        return launch {

            // Truncation works on UTC days, so the time of day is dropped. For example, startDate
            // 129600000 ms (day 1.5) becomes 86400 s.
            val startTime = Instant.ofEpochMilli(startDate).truncatedTo(
                ChronoUnit.DAYS).epochSecond
            val endTime = Instant.ofEpochMilli(endDate).truncatedTo(
                ChronoUnit.DAYS).epochSecond
            // Only records written by packageName are read or aggregated.
            val dataOriginFilter = setOf(DataOrigin(packageName))
            val dailies = mutableSetOf<DailyData>()
            // The range is inclusive and moves one day (86400 s) per step. For example, start
            // 86400 and end 259200 give three passes: 86400, 172800 and 259200. If start is after
            // end, the set stays empty and "[]" is sent.
            for (time in startTime..endTime step ONE_DAY){
                val hrSamples = mutableSetOf<HRSampleS>()
                val hrvSamples = mutableSetOf<HRVSampleS>()
                val spo2Samples = mutableSetOf<Spo2SampleS>()
                // Each UTC midnight is moved earlier by timeZone seconds. With timeZone 3600 and
                // time 86400, the window runs from 82800 to 169200 s since the epoch.
                val timeRangeBetween = TimeRangeFilter.between(
                    Instant.ofEpochSecond(time).minusSeconds(timeZone.toLong()),
                    Instant.ofEpochSecond(time+ ONE_DAY).minusSeconds(timeZone.toLong())
                )

                val hrRequest = ReadRecordsRequest(
                    HeartRateRecord::class,
                    timeRangeFilter = timeRangeBetween,
                    dataOriginFilter = dataOriginFilter
                )
                val hrvRequest = ReadRecordsRequest(
                    HeartRateVariabilityRmssdRecord::class,
                    timeRangeFilter = timeRangeBetween,
                    dataOriginFilter = dataOriginFilter
                )
                val spo2Request = ReadRecordsRequest(
                    OxygenSaturationRecord::class,
                    timeRangeFilter = timeRangeBetween,
                    dataOriginFilter = dataOriginFilter
                )
                // A single call aggregates every daily metric over the same window. If it returns
                // null, every aggregate field of this day becomes null, while the raw sample sets
                // are still filled.
                val aggregationResult = HealthConnect.readAggregateData(
                    healthConnectClient,
                    setOf(
                        HeartRateRecord.BPM_MAX,
                        HeartRateRecord.BPM_MIN,
                        HeartRateRecord.BPM_AVG,
                        StepsRecord.COUNT_TOTAL,

                        DistanceRecord.DISTANCE_TOTAL,
                        ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                        FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                        RestingHeartRateRecord.BPM_AVG,

                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                        BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
                    ),
                    timeRangeBetween,
                    dataOriginFilter,
                )
                // Each heart-rate record holds many samples, so they are flattened into single
                // points with millisecond timestamps. The map calls are used only for their side
                // effect of adding to the sets.
                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient,hrRequest).collect {
                    it.records.map { hrData ->
                        hrData.samples.map { sample ->
                            hrSamples.add(HRSampleS(sample.beatsPerMinute,sample.time.toEpochMilli()))

                        }
                    }
                }
                // Each HRV and SpO2 record holds exactly one value, so each record becomes one
                // sample.
                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient,hrvRequest).collect {
                    it.records.map{hrvData ->
                        hrvSamples.add(HRVSampleS(hrvData.heartRateVariabilityMillis,hrvData.time.toEpochMilli()))

                    }
                }
                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient,spo2Request).collect {
                    it.records.map { spo2Data ->
                        spo2Samples.add(Spo2SampleS(spo2Data.percentage.value,spo2Data.time.toEpochMilli()))

                    }
                }

                // The start and end milliseconds match the query window. For the example above
                // they are 82800000 and 169200000. avgHrv is the plain mean of the collected HRV
                // samples, for instance 40 and 60 give 50. It stays null when no HRV record
                // exists, and it does not come from an aggregate.
                val daily = DailyData(
                    startTimeMilli = (time - timeZone) * 1000,
                    endTimeMilli = (ONE_DAY + time - timeZone) * 1000,
                    hr = hrSamples,
                    hrv = hrvSamples,
                    spo2 = spo2Samples,
                    minHr = aggregationResult?.get(HeartRateRecord.BPM_MIN),
                    avgHr = aggregationResult?.get(HeartRateRecord.BPM_AVG),
                    maxHr = aggregationResult?.get(HeartRateRecord.BPM_MAX),
                    avgHrv = if (hrvSamples.isNotEmpty()) hrvSamples.sumOf {
                        it.hrv
                    } / hrvSamples.size else null,
                    restingHr = aggregationResult?.get(RestingHeartRateRecord.BPM_AVG),
                    activityMilliSeconds = null,
                    activeEnergyBurnt = aggregationResult?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
                    basalEnergyBurnt = aggregationResult?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
                    distanceM = aggregationResult?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
                    elevationGainedM = aggregationResult?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
                    floorsClimbed = aggregationResult?.get(
                        FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL
                    ),
                    steps = aggregationResult?.get(StepsRecord.COUNT_TOTAL),
                    totalEnergyBurnt = aggregationResult?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories,
                )

                dailies.add(daily)

            }
            // mutableSetOf keeps insertion order, so the JSON array lists days in ascending order.
            val dataString = gson.toJson(dailies)
            if (toWebhook){
                // A fresh UUID per call is passed as payloadRef, and the same value is handed back
                // through the callback.
                val uuid: String = UUID.randomUUID().toString()
                healthConnect.postDataToTerra(
                    data = dataString,
                    dType = "daily",
                    devId = devId,
                    packageName = packageName,
                    payloadRef = uuid,
                    triggeredByScheduler = triggeredByScheduler,
                )
                callback(true, uuid, null)
            }
            else {
                // Without the webhook, nothing is posted, and the callback receives the full JSON.
                callback(true, dataString, null)
            }
        }
    }

}
