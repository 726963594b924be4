/*
 * Reads the sleep sessions one source app wrote to Health Connect in a time window, and adds to
 * each session the heart-rate, HRV, SpO2 and respiratory samples and heart-rate aggregates
 * recorded during it. getSleep fetches the sessions and starts extractSleepData for each one on
 * this class's scope, then waits for it, so sessions are handled one at a time. Each finished
 * SleepData goes into one set, which Gson turns into JSON. The JSON is either passed to
 * postDataToTerra under a fresh reference id, with that id going to the callback, or handed to the
 * callback directly.
 */
package co.dalnorex.terra.healthconnect.getters

import android.annotation.SuppressLint
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BreathSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.SleepData
import co.dalnorex.terra.healthconnect.models.SleepSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class Sleep (
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
): CoroutineScope {
    /**
     * Parent of every coroutine this instance launches, so cancelling it cancels all running
     * reads.
     */
    private val job: Job = Job()
    private val gson = Gson()

    /**
     * Every launch runs on the IO dispatcher's shared threads, combined with the shared job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Returns the launched Job at once and reports through the callback. In the code shown, the
     * callback's flag is always true and its error is always null. Its string is the reference id
     * when toWebhook is set, and the JSON otherwise.
     */
    fun getSleep(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit
    ) = launch {
        // Limits every read in this run to records written by the app with this package name. The
        // same set is passed to extractSleepData, so the per-session reads use the same filter.
        val dataOrigin = setOf(DataOrigin(packageName))
        val startTime = Instant.ofEpochMilli(startDate)
        val endTime = Instant.ofEpochMilli(endDate)
        val sleepRequest = ReadRecordsRequest(
            recordType = SleepSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
                startTime = startTime,
                endTime = endTime
            ),
            dataOriginFilter = dataOrigin
        )

        // Because this is a set, a SleepData equal to one already held is stored only once.
        val sleepSet = mutableSetOf<SleepData>()
        // runBlocking holds this IO thread until every session has been processed. Only then does
        // serialization below run, so no completion can arrive after the JSON is built.
        runBlocking {
            HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, sleepRequest).collect { sleepResponse ->
                sleepResponse.records.forEach { sleepSession ->
                    val job = extractSleepData(dataOrigin = dataOrigin, sleepSession = sleepSession) { sleepData ->

                        sleepSet.add(sleepData)
                    }
                    // join waits for this session's coroutine, so its completion has added to
                    // sleepSet before the next session starts. The mutable set is therefore
                    // written by only one completion at a time.
                    job.join()
                }
            }
        }
        // If no sessions match, the set is empty and Gson yields an empty JSON array.
        val jsonSet = gson.toJson(sleepSet)
        if (toWebhook) {
            // A new random id is made on every call, so each upload can be told apart by the id
            // the caller receives.
            val refId = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(jsonSet, "sleep", devId, packageName, refId, triggeredByScheduler)
            callback(true, refId, null)
        } else {
            callback(true, jsonSet, null)
        }
    }

    /**
     * Builds one SleepData in its own coroutine. It maps the stages, runs four sample reads one
     * after another, and then runs an aggregate read. Last, it calls completion once with the
     * result.
     */
    private fun extractSleepData(
        dataOrigin: Set<DataOrigin>,
        sleepSession: SleepSessionRecord,
        completion: (SleepData) -> Unit
    ) = launch {
        val journalHr = mutableSetOf<HRSampleS>()
        val journalHrv = mutableSetOf<HRVSampleS>()
        val journalSpO2 = mutableSetOf<Spo2SampleS>()
        val journalBR = mutableSetOf<BreathSampleS>()

        // Each stage keeps its own start and end in epoch milliseconds. A session with no stages
        // gives an empty set.
        val sleeps = sleepSession.stages.map {
            SleepSampleS(
                stage = sleepStageConverter(it.stage),
                startTimestampInMilli = it.startTime.toEpochMilli(),
                endTimestampInMilli = it.endTime.toEpochMilli()
            )
        }.toSet()

        // Every request below is bounded by this session's start and end, not by the caller's
        // window. Only samples recorded during this session are collected.
        val startTime = sleepSession.startTime
        val endTime = sleepSession.endTime

        val heartRateReq = ReadRecordsRequest(
            recordType = HeartRateRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
               startTime = startTime,
               endTime = endTime
            ),
            dataOriginFilter = dataOrigin
        )

        val heartRateVariabilityRequest = ReadRecordsRequest(
            recordType = HeartRateVariabilityRmssdRecord::class,
            dataOriginFilter = dataOrigin,
            timeRangeFilter = TimeRangeFilter.between(
               startTime = startTime,
               endTime = endTime
            )
        )

        val oxygenReq = ReadRecordsRequest(
            recordType = OxygenSaturationRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
               startTime = startTime,
               endTime = endTime
            ),
            dataOriginFilter = dataOrigin
        )

        val respiratoryReq = ReadRecordsRequest(
            recordType = RespiratoryRateRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
               startTime = startTime,
               endTime = endTime
            ),
            dataOriginFilter = dataOrigin
        )

        // A heart-rate record holds many samples. Each sample becomes its own HRSampleS stamped
        // with that sample's time, while the other three reads map one entry per record.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heartRateReq).collect{ heartRate ->
            heartRate.records.forEach { hr ->
                hr.samples.forEach { sample ->
                    journalHr.add(
                        HRSampleS(
                            hr = sample.beatsPerMinute,
                            timestampInMilli = sample.time.toEpochMilli()
                        )
                    )
                }
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heartRateVariabilityRequest).collect{ hrv ->
            hrv.records.forEach { record ->
                journalHrv.add(
                    HRVSampleS(
                        hrv = record.heartRateVariabilityMillis,
                        timestampInMilli = record.time.toEpochMilli()
                    )
                )
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, oxygenReq).collect{ oxygen ->
            oxygen.records.forEach { spO2 ->
                journalSpO2.add(
                    Spo2SampleS(
                        Spo2Percentage = spO2.percentage.value,
                        timestampInMilli = spO2.time.toEpochMilli()
                    )
                )
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, respiratoryReq).collect{ response ->
            response.records.forEach { breath ->
                journalBR.add(
                    BreathSampleS(
                        breathPerMin = breath.rate,
                        timestampInMilli = breath.time.toEpochMilli()
                    )
                )
            }
        }


        // The result can be null, and the safe calls below then leave min, avg and max as null.
        val readAgg = HealthConnect.readAggregateData(
            healthConnectClient = healthConnectClient,
            metrics = setOf(
               HeartRateRecord.BPM_MIN,
               HeartRateRecord.BPM_MAX,
               HeartRateRecord.BPM_AVG
            ),
            timeRangeFilter = TimeRangeFilter.between(
               startTime = startTime,
               endTime = endTime
            ),
            dataOriginFilter = dataOrigin
        )

        val min = readAgg?.get(HeartRateRecord.BPM_MIN)
        val avg = readAgg?.get(HeartRateRecord.BPM_AVG)
        val max = readAgg?.get(HeartRateRecord.BPM_MAX)

        // The mean is the arithmetic average of the collected values; for example, 40 and 60 give
        // 50.0. It stays null when there are no HRV samples, because average() of an empty
        // sequence would give NaN.
        var averageHrv: Double? = null
        if (journalHrv.isNotEmpty()) {
            averageHrv =
               journalHrv.asSequence().map { tsHrv -> tsHrv.hrv }.average()
        }

        // Start and end come from the session itself and are converted to epoch milliseconds.
        val returnObj = SleepData(
           startTimeInMilli = startTime.toEpochMilli(),
           endTimeInMilli = endTime.toEpochMilli(),
           spo2 = journalSpO2,
           hr = journalHr,
           hrv = journalHrv,
           sleepSamples = sleeps,
           avgHr = avg,
           minHr = min,
           maxHr = max,
           avgHrv = averageHrv,
           respiratoryData = journalBR
        )

        completion(returnObj)
    }

    companion object {
        const val TAG = "HCSleepGetter"

        @SuppressLint("Range")
        fun sleepStageConverter(stage: Int): String {
           return when (stage) {
                SleepSessionRecord.STAGE_TYPE_AWAKE -> "awake"
                SleepSessionRecord.STAGE_TYPE_SLEEPING -> "sleeping"
                SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
                SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
                SleepSessionRecord.STAGE_TYPE_REM -> "rem"
                SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> "out_of_bed"
                else -> "unknown"
           }
        }
    }
}
