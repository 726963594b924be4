/*
 * Collects Samsung Health steps, exercise and heart-rate data for each calendar day between two
 * instants and sends the result as JSON. getDaily runs all work in the block given to
 * DataExecutorThread. For each day it builds three requests, awaits them one after another and
 * folds the results into one DailyData. The collected set is then either posted under a fresh
 * reference ID or handed back as a JSON string through the completion callback.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.average
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.aggregateIfPermissionGranted
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.readIfPermissionGranted
import co.dalnorex.terra.timeZone
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.max

class Daily(private val startTime: Instant,
            private val endTime: Instant,
            private val healthStore: HealthDataStore,
            private val samsungManager: SamsungHealthStoreManager){
    companion object{
        const val TAG = "SHealthDailyGetter"
    }

    /**
     * Built once per Daily from the injected store and shared by every request issued in getDaily.
     */
    private val healthDataResolver: HealthDataResolver = HealthDataResolver(healthStore, null)
    fun getDaily(toWebhook: Boolean, triggeredByScheduler: Boolean, completion: (String) -> Unit) {
        // Truncation happens in UTC, so both values are epoch seconds of UTC midnights; an endTime
        // before startTime yields an empty range and an empty JSON array.
        val startDay = startTime.truncatedTo(ChronoUnit.DAYS).epochSecond
        val endDay = endTime.truncatedTo(ChronoUnit.DAYS).epochSecond

        SamsungHealthStoreManager.Companion.DataExecutorThread{
            val dailyData = mutableSetOf<DailyData>()
            // This range is inclusive of endDay, so an endTime exactly at midnight still fetches that
            // last day.
            val dayRange = startDay..endDay step 86400
            for (day in dayRange) {
                // The window is shifted by timeZone seconds, e.g. day 86400 with timeZone 3600
                // gives a window from 82800 to 169200 seconds.
                val startDate = Instant.ofEpochSecond(day).minusSeconds(timeZone.toLong())
                val endDate = Instant.ofEpochSecond(day+86400).minusSeconds(timeZone.toLong())
                val data = DailyData(startDate.toEpochMilli(), endDate.toEpochMilli())

                // The step trend is matched on the unshifted UTC midnight in milliseconds, unlike
                // the other two requests, which use the shifted window.
                val bothFilter = HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.eq("day_time", (1000 * day)),
                    HealthDataResolver.Filter.eq("source_type", -2) // -2: all source types
                )

                val stepsRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.shealth.step_daily_trend")
                    .setFilter(bothFilter)
                    .build()

                val exerciseRequest = HealthDataResolver.AggregateRequest.Builder()
                    .setDataType("com.samsung.health.exercise")
                    .setLocalTimeRange("start_time", "time_offset", startDate.toEpochMilli(), endDate.toEpochMilli())
                    .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.SUM, "duration", "duration")
                    .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.SUM, "calorie", "calories")
                    .build()

                val hrRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.heart_rate")
                    .setProperties(arrayOf("heart_rate", "start_time"))
                    .setLocalTimeRange("start_time", "time_offset", startDate.toEpochMilli(), endDate.toEpochMilli())
                    .build()

                // The three requests are awaited one after another, and a null result skips that
                // request's block below.
                val stepsResult = healthDataResolver.readIfPermissionGranted(stepsRequest, "com.samsung.shealth.step_daily_trend")?.await()
                val hrResult = healthDataResolver.readIfPermissionGranted(hrRequest, "com.samsung.health.heart_rate")?.await()
                val exerciseResult = healthDataResolver.aggregateIfPermissionGranted(exerciseRequest, "com.samsung.health.exercise")?.await()

                // Only the first row is read; an exception here leaves any later fields of data
                // unset.
                stepsResult?.use {
                    try {
                        val iterator = it.iterator()
                        if (iterator.hasNext()) {
                            val sample = iterator.next()
                            data.steps = sample.getInt("count").toLong()
                            data.activeEnergyBurnt = sample.getFloat("calorie"
                            ).toDouble()
                            data.distanceM = sample.getFloat("distance").toDouble()
                        }
                    }catch (ex: Exception){

                    }
                }

                exerciseResult?.use {
                    try {
                        val iterator = it.iterator()
                        if (iterator.hasNext()) {
                            val sample = iterator.next()
                            // A zero duration or zero calorie sum leaves the earlier value in
                            // place.
                            if (sample.getLong("duration")!=0L)
                                data.activityMilliSeconds = sample.getLong("duration")
                            // When both sources report calories the larger wins, e.g. step
                            // calories 120 and exercise calories 300 give 300.
                            if (sample.getFloat("calories")!=0f)
                                if (data.activeEnergyBurnt==null)
                                    data.activeEnergyBurnt = sample.getFloat("calories").toDouble()
                                else
                                    data.activeEnergyBurnt = max(data.activeEnergyBurnt ?: 0.0, sample.getFloat("calories").toDouble())
                        }
                    }catch (ex: Exception){

                    }
                }

                // Stays empty when hrResult is null, so minByOrNull and maxByOrNull return null.
                var hrSamples = setOf<HRSampleS>()
                hrResult?.use {
                    // Float rates are truncated by toLong, e.g. 72.9 becomes 72, and identical
                    // rate-and-time pairs collapse into one set entry.
                    hrSamples = it.map{ sample ->
                        HRSampleS(sample.getFloat("heart_rate").toLong(), sample.getLong("start_time"))
                    }.toSet()
                }

                data.hr = hrSamples
                data.avgHr = hrSamples.average { it.hr }?.toLong()
                data.minHr = hrSamples.minByOrNull { it.hr }?.hr
                data.maxHr = hrSamples.maxByOrNull { it.hr }?.hr

                dailyData.add(data)
            }

            // The whole set is serialized at once after the loop, so nothing is sent for partial
            // days.
            val dailyJSON = TerraManager.gson.toJson(dailyData)

            // With toWebhook the callback receives the random reference ID passed to
            // postDataToTerra rather than the JSON; otherwise it receives the JSON itself.
            if (toWebhook){
                val refID = UUID.randomUUID().toString()
                samsungManager.postDataToTerra(dailyJSON, "daily", refID, triggeredByScheduler)
                completion(refID)
            }else{
                completion(dailyJSON)
            }
        }.start()
    }
}
