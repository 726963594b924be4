/*
 * Reads body measurements from Health Connect one day at a time over a date range and hands them
 * back as JSON, either directly or after posting them. For each day from the start date's day to
 * the end date's day, both ends included, it builds a window shifted by timeZone. It then reads
 * twelve record types, keeping only those written by the given package. Each type's stream goes to
 * a collector that fills that day's set for the type, and the sets become one BodyData entry.
 * After the last day the whole collection is serialized once, and the result goes to the callback
 * as the JSON itself or as a fresh reference id.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.timeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.WeightSampleS

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * The suspend modifier is needed because every read below is collected in place. Nothing here
 * catches errors, so a failure thrown by a read or a post escapes before the callback runs.
 */
internal suspend fun Body.fetchBody(
    packageName: String,
    startDate: Long,
    endDate: Long,
    toWebhook: Boolean,
    triggeredByScheduler: Boolean,
    callback: (Boolean, String, TerraError?) -> Unit
) {
    // The data origin filter limits every request to records whose origin is packageName. Records
    // written by other apps are left out.
    val packageNameSet = setOf(DataOrigin(packageName))
    val startTime = Instant.ofEpochMilli(startDate)
    // Truncating to ChronoUnit.DAYS snaps to a UTC midnight. For example, startDate
    // 1_700_000_000_000 ms is 1_700_000_000 s, and 1_700_000_000 mod 86_400 is 80_000, so the
    // first day starts at 1_699_920_000. If the end day is before the start day, the loop body
    // never runs and bodyData stays empty.
    val rawStartTime = startTime.truncatedTo(ChronoUnit.DAYS).epochSecond
    val rawEndTime = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond
    val bodyData: MutableSet<BodyData> = mutableSetOf()
    // One BodyData entry per day of the requested range
    for (time in rawStartTime..rawEndTime step 86_400L) {
        // Subtracting timeZone seconds moves the UTC-midnight window. With timeZone = 3600, the
        // day at 1_699_920_000 is read from 1_699_916_400 to 1_700_002_800, which is 23:00 UTC to
        // 23:00 UTC the next day.
        val convertedStartTime = Instant.ofEpochSecond(time).minusSeconds(timeZone.toLong())
        val convertedEndTime = Instant.ofEpochSecond(time + 86_400L).minusSeconds(timeZone.toLong())
        val timeRange = TimeRangeFilter.between(convertedStartTime, convertedEndTime)
        // The sets are created fresh on each pass, so one day's samples never end up in the next
        // day's BodyData.
        val bodyHeartRate = mutableSetOf<HRSampleS>()
        val bodyWeight = mutableSetOf<WeightSampleS>()
        val bodyHeight = mutableSetOf<HeightSampleS>()
        val bodyFat = mutableSetOf<BodyFatSampleS>()
        val basalMetabolicRate = mutableSetOf<BMRSampleS>()
        val bodyBloodPressure = mutableSetOf<BloodPressureSampleS>()
        val bloodGlucose = mutableSetOf<BloodGlucoseSampleS>()
        val oxygenSaturation = mutableSetOf<Spo2SampleS>()
        val leanBodyMass = mutableSetOf<LeanBodySampleS>()
        val bodyTemperature = mutableSetOf<BodyTemperatureS>()
        val heartRateVariability = mutableSetOf<HRVSampleS>()
        val boneMass = mutableSetOf<BoneMassSampleS>()
        // All twelve requests share the same day window and origin filter, so every list in a
        // BodyData entry covers the same span.
        val heartRateRequest = ReadRecordsRequest(
            HeartRateRecord::class, timeRangeFilter = timeRange, dataOriginFilter = packageNameSet
        )
        val weightRequest = ReadRecordsRequest(
            WeightRecord::class, timeRangeFilter = timeRange, dataOriginFilter = packageNameSet
        )
        val heightRequest = ReadRecordsRequest(
            HeightRecord::class, timeRangeFilter = timeRange, dataOriginFilter = packageNameSet
        )
        val bodyFatRequest = ReadRecordsRequest(
            BodyFatRecord::class, timeRangeFilter = timeRange, dataOriginFilter = packageNameSet
        )
        val basalMetabolicRateRequest = ReadRecordsRequest(
            BasalMetabolicRateRecord::class,
            timeRangeFilter = timeRange,
            dataOriginFilter = packageNameSet
        )
        val bloodPressureRequest = ReadRecordsRequest(
            BloodPressureRecord::class, timeRangeFilter = timeRange, dataOriginFilter = packageNameSet
        )
        val bloodGlucoseRequest = ReadRecordsRequest(
            BloodGlucoseRecord::class, timeRangeFilter = timeRange, dataOriginFilter = packageNameSet
        )
        val oxygenSaturationRequest = ReadRecordsRequest(
            OxygenSaturationRecord::class,
            timeRangeFilter = timeRange,
            dataOriginFilter = packageNameSet
        )
        val leanBodyMassRequest = ReadRecordsRequest(
            LeanBodyMassRecord::class, timeRangeFilter = timeRange, dataOriginFilter = packageNameSet
        )

        val bodyTemperatureRequest = ReadRecordsRequest(
            BodyTemperatureRecord::class,
            timeRangeFilter = timeRange,
            dataOriginFilter = packageNameSet
        )

        val heartRateVariabilityRequest = ReadRecordsRequest(
            HeartRateVariabilityRmssdRecord::class,
            timeRangeFilter = timeRange,
            dataOriginFilter = packageNameSet
        )

        val boneMassRequest = ReadRecordsRequest(
            BoneMassRecord::class,
            timeRangeFilter = timeRange,
            dataOriginFilter = packageNameSet
        )

        // The reads run one after another. Each collect suspends until its flow finishes, and its
        // collector adds samples into the set it was given before the next type is requested.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heartRateRequest).collect(
            HeartRateCollector(
                bodyHeartRate
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, weightRequest).collect(
            WeightCollector(
                bodyWeight
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heightRequest).collect(
            HeightCollector(
                bodyHeight
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heartRateVariabilityRequest).collect(
            HrvCollector(
                heartRateVariability
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bodyFatRequest).collect(
            BodyFatCollector(
                bodyFat
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bloodGlucoseRequest).collect(
            BloodGlucoseCollector(
                bloodGlucose
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bloodPressureRequest).collect(
            BloodPressureCollector(
                bodyBloodPressure
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, oxygenSaturationRequest).collect(
            Spo2Collector(
                oxygenSaturation
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, leanBodyMassRequest).collect(
            LeanBodyMassCollector(
                leanBodyMass
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, boneMassRequest).collect(
            BoneMassCollector(
                boneMass
            )
        )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bodyTemperatureRequest).collect(
            BodyTemperatureCollector(
                bodyTemperature
            )
        )

        // This is the last of the twelve reads. Once it returns, every set for the day is complete
        // and can be placed in the day's BodyData.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, basalMetabolicRateRequest).collect(
            BmrCollector(
                basalMetabolicRate
            )
        )

        // The entry's bounds repeat the shifted window in milliseconds. With time = 1_699_920_000
        // and timeZone = 3600, startTimeInMilli is 1_699_916_400_000 and endTimeInMilli is
        // 1_700_002_800_000.
        bodyData.add(
            BodyData(
                startTimeInMilli = (time - timeZone) * 1000L,
                endTimeInMilli = (time - timeZone + 86_400L) * 1000L,
                weightInKg = bodyWeight,
                heightInM = bodyHeight,
                bodyFat = bodyFat,
                boneMass = boneMass,
                bmr = basalMetabolicRate,
                hr = bodyHeartRate,
                bloodPressure = bodyBloodPressure,
                bloodGlucose = bloodGlucose,
                spo2 = oxygenSaturation,
                leanBodyMass = leanBodyMass,
                bodyTemperature = bodyTemperature,
                hrv = heartRateVariability
            )
        )
    }
    // The payload is built once from every day's entry. With no days, Gson serializes the empty
    // set as [].
    val payload = gson.toJson(bodyData)
    if (toWebhook) {
        // A new random UUID goes to both postDataToTerra and the callback. This lets the caller
        // tie the posted body payload to this call.
        val referenceId = UUID.randomUUID().toString()

        // The post is awaited before the callback runs. Its result is not checked, so the callback
        // reports success whenever the call returns.
        healthConnect.postDataToTerra(
            data = payload,
            dType = "body",
            devId = devId,
            packageName = packageName,
            payloadRef = referenceId,
            triggeredByScheduler = triggeredByScheduler,
        )
        // On the webhook path the caller receives only the reference id, not the data.
        callback(true, referenceId, null)
    } else {
        // Without the webhook, the serialized JSON itself is returned in the String slot. The
        // success flag is true and the error is null.
        callback(true, payload, null)
    }
}
