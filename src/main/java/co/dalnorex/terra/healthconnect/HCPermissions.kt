/*
 * Maps each data group to the Health Connect read-permission strings of its record types, and
 * filters aggregate metrics down to those the user may read. Each constant turns its record
 * classes into permission strings once, when the enum is built, and keeps only the strings. The
 * companion holds a table from each aggregate metric to its record class, so permittedAggregateSet
 * can look up the read permission behind a metric and test it against the granted strings. Record
 * types such as HeartRateRecord sit in several groups, so one grant covers all of those groups.
 */
package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import kotlin.reflect.KClass

/**
 * Health Connect permission groups, one per Terra permission: the read permissions of the records
 * that group's getter reads, directly or through aggregates.
 */
enum class HCPermissions(vararg records: KClass<out Record>) {
    /**
     * Thirteen record types, the largest group; SpeedRecord, PowerRecord and
     * CyclingPedalingCadenceRecord appear only here.
     */
    ACTIVITY(
        ExerciseSessionRecord::class, HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class,
        CyclingPedalingCadenceRecord::class, SpeedRecord::class, DistanceRecord::class, PowerRecord::class,
        ElevationGainedRecord::class, StepsRecord::class, FloorsClimbedRecord::class,
        ActiveCaloriesBurnedRecord::class, TotalCaloriesBurnedRecord::class, BasalMetabolicRateRecord::class,
    ),
    /**
     * Twelve record types; weight, height, body composition, blood readings and temperature appear
     * only in this group.
     */
    BODY(
        HeartRateRecord::class, WeightRecord::class, HeightRecord::class, BodyFatRecord::class,
        BasalMetabolicRateRecord::class, BloodPressureRecord::class, BloodGlucoseRecord::class,
        OxygenSaturationRecord::class, LeanBodyMassRecord::class, BodyTemperatureRecord::class,
        HeartRateVariabilityRmssdRecord::class, BoneMassRecord::class,
    ),
    /**
     * Eleven record types; RestingHeartRateRecord appears only here, so
     * RestingHeartRateRecord.BPM_AVG is permitted only through this group's grant.
     */
    DAILY(
        HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class, OxygenSaturationRecord::class,
        StepsRecord::class, DistanceRecord::class, ElevationGainedRecord::class, FloorsClimbedRecord::class,
        RestingHeartRateRecord::class, ActiveCaloriesBurnedRecord::class, TotalCaloriesBurnedRecord::class,
        BasalMetabolicRateRecord::class,
    ),
    /**
     * Five record types: the session itself plus the heart, oxygen and breathing records read
     * alongside it.
     */
    SLEEP(
        SleepSessionRecord::class, HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class,
        OxygenSaturationRecord::class, RespiratoryRateRecord::class,
    ),
    /**
     * One record type, so this group's permissions set holds a single string.
     */
    NUTRITION(NutritionRecord::class),
    /**
     * Two record types, flow and period, giving two permission strings.
     */
    MENSTRUATION(MenstruationFlowRecord::class, MenstruationPeriodRecord::class);

    /**
     * The vararg records is only a constructor parameter and is not stored; only these strings
     * survive, e.g. NUTRITION yields the one read permission of NutritionRecord.
     */
    val permissions: Set<String> = records.map { HealthPermission.getReadPermission(it) }.toSet()

    /**
     * permittedAggregateSet uses getValue, so every metric passed in must be a key of
     * aggregateRecords, or NoSuchElementException is thrown. Example: metrics
     * {StepsRecord.COUNT_TOTAL, HeartRateRecord.BPM_MAX} with only the steps read permission
     * granted returns {COUNT_TOTAL}. An empty metrics set gives an empty result.
     */
    companion object {
        /**
         * The record type behind each aggregate metric the getters ask for.
         */
        private val aggregateRecords: Map<AggregateMetric<*>, KClass<out Record>> = mapOf(
            HeartRateRecord.BPM_MAX to HeartRateRecord::class,
            HeartRateRecord.BPM_MIN to HeartRateRecord::class,
            HeartRateRecord.BPM_AVG to HeartRateRecord::class,
            RestingHeartRateRecord.BPM_AVG to RestingHeartRateRecord::class,
            StepsRecord.COUNT_TOTAL to StepsRecord::class,
            DistanceRecord.DISTANCE_TOTAL to DistanceRecord::class,
            ElevationGainedRecord.ELEVATION_GAINED_TOTAL to ElevationGainedRecord::class,
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL to FloorsClimbedRecord::class,
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to ActiveCaloriesBurnedRecord::class,
            TotalCaloriesBurnedRecord.ENERGY_TOTAL to TotalCaloriesBurnedRecord::class,
            BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL to BasalMetabolicRateRecord::class,
            PowerRecord.POWER_AVG to PowerRecord::class,
            PowerRecord.POWER_MAX to PowerRecord::class,
            PowerRecord.POWER_MIN to PowerRecord::class,
            SpeedRecord.SPEED_AVG to SpeedRecord::class,
            SpeedRecord.SPEED_MAX to SpeedRecord::class,
            SpeedRecord.SPEED_MIN to SpeedRecord::class,
        )

        /**
         * The metrics whose record type the user has granted reading.
         */
        fun permittedAggregateSet(metrics: Set<AggregateMetric<*>>, granted: Set<String>): Set<AggregateMetric<*>> =
            metrics.filter { HealthPermission.getReadPermission(aggregateRecords.getValue(it)) in granted }.toSet()
    }
}
