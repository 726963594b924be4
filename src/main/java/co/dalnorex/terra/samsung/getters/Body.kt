/*
 * Reads body and vital-sign records from the Samsung Health store one day at a time across a
 * requested range, and hands them back as JSON or posts them onward. Body holds the range, the
 * store and the manager, and builds one resolver that every read shares. getBody runs its work
 * inside a DataExecutorThread block that is started right away. Each day window gets a BodyData
 * filled from six blocking reads. The collected days are serialized with TerraManager.gson, and
 * completion receives either that JSON or a reference for a post made through samsungManager.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.WeightSampleS
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.DataExecutorThread
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.readIfPermissionGranted
import co.dalnorex.terra.timeZone

import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthResultHolder

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

import kotlin.time.Duration.Companion.days

/**
 * Holds the instants that bound the read and the store that the resolver below is built on;
 * samsungManager is used only when results go to the webhook.
 */
class Body(
    private val startTime: Instant,
    private val endTime: Instant,
    private val healthStore: HealthDataStore,
    private val samsungManager: SamsungHealthStoreManager
) {
    companion object {
        const val TAG = "SHealthBodyGetter"
    }
    /**
     * Created once per Body and reused for every read in every day of the loop.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)
    
    /**
     * Results reach the caller only through completion, never as a return value. completion gets a
     * fresh reference when toWebhook is true, otherwise the JSON array of days.
     */
    fun getBody(
        toWebhook: Boolean,
        triggeredByScheduler: Boolean,
        completion: (String) -> Unit
    ) {
        // Both bounds are cut to midnight UTC, so a partial first or last day is read as a whole
        // day. Start and end on the same UTC day give one iteration; an end before the start gives
        // none, and the JSON becomes an empty array.
        val startEpoch = startTime.truncatedTo(ChronoUnit.DAYS).epochSecond
        val endEpoch = endTime.truncatedTo(ChronoUnit.DAYS).epochSecond

        DataExecutorThread {
            val addedList = mutableSetOf<BodyData>()
            // The range is inclusive, so the day containing endTime is read too. Example: start at
            // 1970-01-01 10:00 and end at 1970-01-03 05:00 give i = 0, 86400 and 172800, which is
            // three days.
            for (i in startEpoch..endEpoch step 1.days.inWholeSeconds) {
                // Moves the UTC midnight back by timeZone seconds. With timeZone = 3600 and i =
                // 86400, the window runs from 82,800,000 ms to 169,200,000 ms, exactly one day
                // long.
                val startTime = Instant.ofEpochSecond(i).minusSeconds(timeZone.toLong())
                val endTime = Instant.ofEpochSecond(i + 1.days.inWholeSeconds).minusSeconds(timeZone.toLong())
                // Holds only the window bounds in milliseconds until the result blocks below set
                // its sample fields.
                val currElem = BodyData(startTime.toEpochMilli(), endTime.toEpochMilli())

                // Building the ReadRequests for heart rate data
                val hrReadRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.heart_rate")
                    .setProperties(arrayOf("heart_rate", "start_time"))
                    .setLocalTimeRange(
                        HealthConstants.HeartRate.START_TIME,
                        HealthConstants.HeartRate.TIME_OFFSET,
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli()
                    )
                    .build()

                // This request asks for every body-composition column. The mapping below reads
                // weight, height, body_fat, skeletal_muscle_mass, muscle_mass and
                // basal_metabolic_rate from it.
                val bodyCompReadRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.weight")
                    .setProperties(arrayOf("weight", "body_fat", "start_time", "skeletal_muscle", "skeletal_muscle_mass", "basal_metabolic_rate", "body_fat_mass", "fat_free", "fat_free_mass", "body_fat_mass", "muscle_mass", "height", "total_body_water"))
                    .setLocalTimeRange(
                        HealthConstants.HeartRate.START_TIME,
                        HealthConstants.HeartRate.TIME_OFFSET,
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli()
                    )
                    .build()

                // Each remaining request uses the same window and time-offset properties as the
                // heart-rate request, so all six metrics cover the same local day.
                val spo2ReadRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.oxygen_saturation")
                    .setLocalTimeRange(
                        HealthConstants.HeartRate.START_TIME,
                        HealthConstants.HeartRate.TIME_OFFSET,
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli()
                    )
                    .setProperties(
                        arrayOf(
                            "start_time",
                            "spo2"
                        )
                    )
                    .build()

                val bpReadRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.blood_pressure")
                    .setLocalTimeRange(
                        HealthConstants.HeartRate.START_TIME,
                        HealthConstants.HeartRate.TIME_OFFSET,
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli()
                    )
                    .setProperties(
                        arrayOf("start_time", "diastolic", "systolic")
                    )
                    .build()

                val bgReadRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.blood_glucose")
                    .setLocalTimeRange(
                        HealthConstants.HeartRate.START_TIME,
                        HealthConstants.HeartRate.TIME_OFFSET,
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli()
                    )
                    .setProperties(
                        arrayOf("start_time", "glucose")
                    )
                    .build()

                val tempReadRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.body_temperature")
                    .setLocalTimeRange(
                        HealthConstants.HeartRate.START_TIME,
                        HealthConstants.HeartRate.TIME_OFFSET,
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli()
                    )
                    .setProperties(
                        arrayOf("start_time", "temperature")
                    )
                    .build()

                // A null holder leaves that metric unread, and the matching BodyData field keeps
                // its initial value. Each await blocks this thread, so the six reads of one day
                // run one after another before the next day starts.
                val hrResultHolder: HealthResultHolder<HealthDataResolver.ReadResult>? =
                    healthDataResolver.readIfPermissionGranted(hrReadRequest, "com.samsung.health.heart_rate")
                val hrResult = hrResultHolder?.await()

                val bodyCompResultHolder: HealthResultHolder<HealthDataResolver.ReadResult>? =
                    healthDataResolver.readIfPermissionGranted(bodyCompReadRequest, "com.samsung.health.weight")
                val bodyCompResult = bodyCompResultHolder?.await()

                val spo2ResultHolder: HealthResultHolder<HealthDataResolver.ReadResult>? =
                    healthDataResolver.readIfPermissionGranted(spo2ReadRequest, "com.samsung.health.oxygen_saturation")
                val spo2Result = spo2ResultHolder?.await()

                val bpResultHolder: HealthResultHolder<HealthDataResolver.ReadResult>? =
                    healthDataResolver.readIfPermissionGranted(bpReadRequest, "com.samsung.health.blood_pressure")
                val bpResult = bpResultHolder?.await()

                val bgResultHolder: HealthResultHolder<HealthDataResolver.ReadResult>? =
                    healthDataResolver.readIfPermissionGranted(bgReadRequest, "com.samsung.health.blood_glucose")
                val bgResult = bgResultHolder?.await()

                val tempResultHolder: HealthResultHolder<HealthDataResolver.ReadResult>? =
                    healthDataResolver.readIfPermissionGranted(tempReadRequest, "com.samsung.health.body_temperature")
                val tempResult = tempResultHolder?.await()

                // use closes the ReadResult after mapping. toSet collapses samples that compare
                // equal. The float heart rate is truncated by toLong, so 72.9 becomes 72.
                hrResult?.use { result ->
                    val heartRateSamples = result.map { data ->
                        HRSampleS(data.getFloat("heart_rate").toLong(), data.getLong("start_time"))
                    }.toSet()
                    currElem.hr = heartRateSamples
                }

                // One cursor feeds six metric sets. Every record yields an entry in each set,
                // pairing its start_time with that column's value.
                bodyCompResult?.use { result ->
                    val weightSamples = result.map { data ->
                        WeightSampleS(data.getLong("start_time"), data.getFloat("weight").toDouble())
                    }.toSet()
                    currElem.weightInKg = weightSamples

                    val heightSamples = result.map { data ->
                        HeightSampleS(data.getLong("start_time"), data.getFloat("height").toDouble())
                    }.toSet()
                    currElem.heightInM = heightSamples

                    val fatSamples = result.map { data ->
                        BodyFatSampleS(data.getLong("start_time"), data.getFloat("body_fat").toDouble())
                    }.toSet()
                    currElem.bodyFat = fatSamples

                    val boneMassSamples = result.map { data ->
                        BoneMassSampleS(data.getLong("start_time"), data.getFloat("skeletal_muscle_mass").toDouble())
                    }.toSet()
                    currElem.boneMass = boneMassSamples

                    val muscleMassSamples = result.map { data ->
                        LeanBodySampleS(data.getLong("start_time"), data.getFloat("muscle_mass").toDouble())
                    }.toSet()
                    currElem.leanBodyMass = muscleMassSamples

                    // The basal metabolic rate is read as an integer and widened to Double, unlike
                    // the float columns around it.
                    val bmrSamples = result.map { data ->
                        BMRSampleS(data.getLong("start_time"), data.getInt("basal_metabolic_rate").toDouble())
                    }.toSet()
                    currElem.bmr = bmrSamples
                }

                // Blood oxygen samples take the value first and the timestamp second, the same
                // order as the heart-rate constructor and the reverse of the other sample types.
                spo2Result?.use { result ->
                    val spo2Samples = result.map { data ->
                        Spo2SampleS(data.getFloat("spo2").toDouble(), data.getLong("start_time"))
                    }.toSet()
                    currElem.spo2 = spo2Samples
                }

                // Blood pressure samples pass systolic before diastolic, which differs from the
                // order the properties were requested in.
                bpResult?.use { result ->
                    val bpSamples = result.map { data ->
                        BloodPressureSampleS(
                            data.getLong("start_time"),
                            data.getFloat("systolic").toDouble(),
                            data.getFloat("diastolic").toDouble()
                        )
                    }.toSet()
                    currElem.bloodPressure = bpSamples
                }

                // Each glucose reading is multiplied by 18 before it is stored. For example, 5.5
                // becomes 99.0.
                bgResult?.use { result ->
                    val bgSamples = result.map { data ->
                        BloodGlucoseSampleS(
                            data.getLong("start_time"),
                            data.getFloat("glucose").toDouble() * 18
                        )
                    }.toSet()
                    currElem.bloodGlucose = bgSamples
                }

                // Temperature is stored as read, with only the float widened to Double.
                tempResult?.use { result ->
                    val tempSamples = result.map { data ->
                        BodyTemperatureS(data.getLong("start_time"), data.getFloat("temperature").toDouble())
                    }.toSet()
                    currElem.bodyTemperature = tempSamples
                }

                // The day is added even when every read was skipped, so the output always has one
                // entry per iterated day.
                addedList.add(currElem)
            }
            // Serialization happens once, after all days are read, so nothing is delivered if a
            // read fails partway.
            val dataString = TerraManager.gson.toJson(addedList)

            if (toWebhook) {
                // A random UUID links this call's completion to the posted payload, which is
                // tagged with the type "body".
                val reference = UUID.randomUUID().toString()
                // triggeredByScheduler is passed through unchanged so the manager can tell
                // scheduled posts from requested ones.
                samsungManager.postDataToTerra(dataString, "body", reference, triggeredByScheduler)
                completion(reference)
            } else {
                // Without the webhook the caller receives the full JSON string itself.
                completion(dataString)
            }
        }.start()
    }
}
