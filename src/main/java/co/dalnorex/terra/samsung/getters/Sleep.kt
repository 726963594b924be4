/*
 * Reads Samsung Health sleep sessions in a time window and gathers, for each session, the heart
 * rate, sleep stage and SpO2 samples recorded between its start and end. All reads run inside a
 * DataExecutorThread block, waiting on each query in turn: first the session list, then three
 * queries per session. Each session becomes a SleepData, and the list is serialized with
 * TerraManager.gson. The JSON then either goes to samsungManager.postDataToTerra under a fresh
 * reference, which is passed to the callback, or goes straight to the callback.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.average
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.SleepData
import co.dalnorex.terra.healthconnect.models.SleepSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.DataExecutorThread
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.readIfPermissionGranted
import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.util.UUID

/**
 * Holds the query window and store for one fetch, and getSleepData can be called on it more than
 * once.
 */
class Sleep(
    private val startTime: Instant,
    private val endTime: Instant,
    private val healthStore: HealthDataStore,
    private val samsungManager: SamsungHealthStoreManager
) {
    /**
     * One resolver built from the store serves the session query and every per-session query.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)

    /**
     * The completion callback is called from inside the DataExecutorThread block, not on the
     * caller's thread, with either a UUID reference or the JSON array.
     */
    fun getSleepData(toWebhook: Boolean, triggeredByScheduler: Boolean, completion: (String) -> Unit) {
        DataExecutorThread {
            // Only the start and end times are requested, since each session is used just as a
            // range for the later queries.
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType(HealthConstants.Sleep.HEALTH_DATA_TYPE)
                .setLocalTimeRange(
                    HealthConstants.Sleep.START_TIME,
                    HealthConstants.Sleep.TIME_OFFSET,
                    startTime.toEpochMilli(),
                    endTime.toEpochMilli()
                )
                .setProperties(arrayOf(HealthConstants.Sleep.START_TIME, HealthConstants.Sleep.END_TIME))
                .build()


            // A null result from readIfPermissionGranted skips the loop, so the callback still
            // receives an empty JSON array or a reference for it.
            val result = healthDataResolver.readIfPermissionGranted(request, HealthConstants.Sleep.HEALTH_DATA_TYPE)?.await()


            // Collects one SleepData per session, in the order the resolver returns them.
            val dataList = emptyList<SleepData>().toMutableList()

            result?.use { result ->
                val resultIterator = result.iterator()

                while (resultIterator.hasNext()) {
                    //single sleep session; fetch heart rate, sleep stages and SpO2 for its range
                    val data = resultIterator.next()
                    // These epoch-millisecond bounds become the local time range for the heart
                    // rate, stage and SpO2 queries below.
                    val start = data.getLong(HealthConstants.Sleep.START_TIME)
                    val end = data.getLong(HealthConstants.Sleep.END_TIME)
                    val sleepDataInRange = SleepData(start, end)

                    val samsungSdkRequestHr = HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.HeartRate.HEALTH_DATA_TYPE)
                        .setLocalTimeRange(HealthConstants.HeartRate.START_TIME, HealthConstants.HeartRate.TIME_OFFSET, start, end)
                        .setProperties(arrayOf(HealthConstants.HeartRate.HEART_RATE, HealthConstants.HeartRate.START_TIME))
                        .build()

                    val samsungSdkRequestSleepStage = HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.SleepStage.HEALTH_DATA_TYPE)
                        .setLocalTimeRange(HealthConstants.SleepStage.START_TIME, HealthConstants.SleepStage.TIME_OFFSET, start, end)
                        .setProperties(arrayOf(HealthConstants.SleepStage.END_TIME, HealthConstants.SleepStage.START_TIME, HealthConstants.SleepStage.STAGE))
                        .build()

                    val samsungSdkRequestSpo2 = HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE)
                        .setLocalTimeRange(HealthConstants.OxygenSaturation.START_TIME, HealthConstants.OxygenSaturation.TIME_OFFSET, start, end)
                        .setProperties(arrayOf(HealthConstants.OxygenSaturation.START_TIME, HealthConstants.OxygenSaturation.SPO2))
                        .build()

                    // This name shadows the outer session result only inside the loop body, and
                    // the outer cursor is still what drives the while loop.
                    val result =
                        healthDataResolver.readIfPermissionGranted(samsungSdkRequestHr, HealthConstants.HeartRate.HEALTH_DATA_TYPE)?.await()

                    val resultSleepStage = healthDataResolver.readIfPermissionGranted(samsungSdkRequestSleepStage, HealthConstants.SleepStage.HEALTH_DATA_TYPE)?.await()

                    val resultSpo2 = healthDataResolver.readIfPermissionGranted(samsungSdkRequestSpo2, HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE)?.await()

                    // Samples go into a set, so entries equal under HRSampleS equality are stored
                    // only once.
                    val dataSet = mutableSetOf<HRSampleS>()

                    result?.use { it ->
                        val resultIt = it.iterator()
                        while (resultIt.hasNext()) {
                            val data = resultIt.next()
                            // The float reading is cut to a whole number by toLong, so 72.9
                            // becomes 72 before it is stored or averaged.
                            val hr = data.getFloat(HealthConstants.HeartRate.HEART_RATE).toLong()
                            val date = data.getLong(HealthConstants.HeartRate.START_TIME)

                            dataSet.add(HRSampleS(hr, date))
                        }
                    }

                    sleepDataInRange.hr = dataSet

                    // The average is nullable and becomes a whole number by truncation, so samples
                    // of 70 and 75 give 72.5 and store 72.
                    val avg = dataSet.average { it.hr.toDouble() }
                    sleepDataInRange.avgHr = avg?.toLong()
                    // maxByOrNull and minByOrNull yield null when no heart rate samples exist,
                    // leaving maxHr and minHr null.
                    sleepDataInRange.maxHr = dataSet.maxByOrNull { it.hr }?.hr
                    sleepDataInRange.minHr = dataSet.minByOrNull { it.hr }?.hr

                    val sleepStages = mutableSetOf<SleepSampleS>()

                    resultSleepStage?.use {
                        val resultIt = it.iterator()
                        while (resultIt.hasNext()) {
                            val data = resultIt.next()
                            // Any stage code outside the four listed values is labeled "other"
                            // rather than dropped.
                            val stage = when (data.getInt(HealthConstants.SleepStage.STAGE)) {
                                40001 -> {
                                    "awake"
                                }
                                40002 -> {
                                    "light"
                                }
                                40003 -> {
                                    "deep"
                                }
                                40004 -> {
                                    "rem"
                                }
                                else -> {
                                    "other"
                                }
                            }

                            val startTime = data.getLong(HealthConstants.SleepStage.START_TIME)
                            val endTime = data.getLong(HealthConstants.SleepStage.END_TIME)
                            sleepStages.add(SleepSampleS(stage, startTime, endTime))
                        }
                        // The stage set is assigned only when the stage query returned a result,
                        // so without permission sleepSamples keeps its SleepData default.
                        sleepDataInRange.sleepSamples = sleepStages
                    }


                    val spo2Stages = mutableSetOf<Spo2SampleS>()

                    resultSpo2?.use {
                        val resultIt = it.iterator()
                        while (resultIt.hasNext()) {
                            val data = resultIt.next()
                            val spo2 = data.getDouble(HealthConstants.OxygenSaturation.SPO2)
                            val startTime = data.getLong(HealthConstants.OxygenSaturation.START_TIME)
                            spo2Stages.add(Spo2SampleS(spo2, startTime))
                        }
                        // Like the stages, spo2 is assigned only when its query returned a result.
                        sleepDataInRange.spo2 = spo2Stages
                    }



                    dataList.add(sleepDataInRange)
                }

            }

            // Sessions with empty sample sets are still serialized, so the output has exactly one
            // entry per session read.
            val jsonData = TerraManager.gson.toJson(dataList)

            if (toWebhook) {
                // The random reference is given to both the upload and the callback, which lets
                // the caller match the posted "sleep" payload.
                val reference = UUID.randomUUID().toString()
                samsungManager.postDataToTerra(jsonData, "sleep", reference, triggeredByScheduler)
                completion(reference)
            } else {
                completion(jsonData)
            }
        }.start()
    }

    companion object {
        const val TAG = "SleepGetterSHealth"
    }
}
