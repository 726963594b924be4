/*
 * Maps each requested data category to the read permissions it needs from two health back ends:
 * Health Connect permission strings and Samsung Health SDK permission keys. Both methods are
 * `when` expressions over `this` that return a value, so they must cover every constant; adding a
 * constant fails to compile until both mappings give it a set. Every permission produced is
 * read-only, and neither method asks for write access. A category that a back end cannot serve
 * returns an empty set rather than null. Callers can therefore union the results of several
 * categories, and the sets absorb repeated entries.
 */
package co.dalnorex.terra.enums

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import com.samsung.android.sdk.healthdata.HealthPermissionManager

enum class CustomPermissions {
    WORKOUT_TYPE,
    ACTIVITY_SUMMARY,
    LOCATION,
    CALORIES,
    STEPS,
    HEART_RATE,
    HEART_RATE_VARIABILITY,
    VO2MAX,
    HEIGHT,
    ACTIVE_DURATIONS,
    WEIGHT,
    FLIGHTS_CLIMBED,
    BMI,
    BODY_FAT,
    EXERCISE_DISTANCE,
    GENDER,
    DATE_OF_BIRTH,
    BASAL_ENERGY_BURNED,
    SWIMMING_SUMMARY,
    RESTING_HEART_RATE,
    BLOOD_PRESSURE,
    BLOOD_GLUCOSE,
    BODY_TEMPERATURE,
    MINDFULNESS,
    LEAN_BODY_MASS,
    OXYGEN_SATURATION,
    SLEEP_ANALYSIS,
    RESPIRATORY_RATE,
    NUTRITION_SODIUM,
    NUTRITION_PROTEIN,
    NUTRITION_CARBOHYDRATES,
    NUTRITION_FIBRE,
    NUTRITION_FAT_TOTAL,
    NUTRITION_SUGAR,
    NUTRITION_VITAMIN_C,
    NUTRITION_VITAMIN_A,
    NUTRITION_CALORIES,
    NUTRITION_WATER,
    NUTRITION_CHOLESTEROL,
    ;

    /**
     * Builds the Health Connect read permissions for this category by calling
     * HealthPermission.getReadPermission on each record class the category draws on. Many
     * categories share a record class. For example, WORKOUT_TYPE, ACTIVE_DURATIONS and MINDFULNESS
     * each yield only the exercise-session permission, so requesting all three together leaves one
     * string once the returned sets are unioned.
     */
    fun correspondingHealthConnectPermissions(): Set<String> {
        return when (this) {
            WORKOUT_TYPE -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class)
            )
            // ACTIVITY_SUMMARY is the widest Health Connect set. It holds four strings: exercise
            // session, active calories, total calories and distance. These overlap CALORIES and
            // EXERCISE_DISTANCE completely.
            ACTIVITY_SUMMARY -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(DistanceRecord::class)
            )
            CALORIES -> setOf(
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
            )
            STEPS -> setOf(
                HealthPermission.getReadPermission(StepsRecord::class),
            )
            HEART_RATE -> setOf(
                HealthPermission.getReadPermission(HeartRateRecord::class),
            )
            HEART_RATE_VARIABILITY -> setOf(
                HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
            )
            VO2MAX -> setOf(
                HealthPermission.getReadPermission(Vo2MaxRecord::class),
            )
            HEIGHT -> setOf(
                HealthPermission.getReadPermission(HeightRecord::class),
            )
            ACTIVE_DURATIONS -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            )
            WEIGHT -> setOf(
                HealthPermission.getReadPermission(WeightRecord::class),
            )
            FLIGHTS_CLIMBED -> setOf(
                HealthPermission.getReadPermission(FloorsClimbedRecord::class),
            )
            // BMI has no record class of its own here. It asks for weight and height together, the
            // same two strings that WEIGHT and HEIGHT return singly.
            BMI -> setOf(
                HealthPermission.getReadPermission(WeightRecord::class),
                HealthPermission.getReadPermission(HeightRecord::class),
            )
            BODY_FAT -> setOf(
                HealthPermission.getReadPermission(BodyFatRecord::class),
            )
            EXERCISE_DISTANCE -> setOf(
                HealthPermission.getReadPermission(DistanceRecord::class),
            )
            BASAL_ENERGY_BURNED -> setOf(
                HealthPermission.getReadPermission(BasalMetabolicRateRecord::class),
            )
            // RESTING_HEART_RATE also carries the plain heart-rate permission, so its set includes
            // everything the HEART_RATE branch returns.
            RESTING_HEART_RATE -> setOf(
                HealthPermission.getReadPermission(RestingHeartRateRecord::class),
                HealthPermission.getReadPermission(HeartRateRecord::class),
            )
            BLOOD_PRESSURE -> setOf(
                HealthPermission.getReadPermission(BloodPressureRecord::class),
            )
            BLOOD_GLUCOSE -> setOf(
                HealthPermission.getReadPermission(BloodGlucoseRecord::class),
            )
            BODY_TEMPERATURE -> setOf(
                HealthPermission.getReadPermission(BodyTemperatureRecord::class),
            )
            // MINDFULNESS reads exercise sessions, the same single string that WORKOUT_TYPE and
            // ACTIVE_DURATIONS give.
            MINDFULNESS -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            )
            LEAN_BODY_MASS -> setOf(
                HealthPermission.getReadPermission(LeanBodyMassRecord::class),
            )
            OXYGEN_SATURATION -> setOf(
                HealthPermission.getReadPermission(OxygenSaturationRecord::class),
            )
            SLEEP_ANALYSIS -> setOf(
                HealthPermission.getReadPermission(SleepSessionRecord::class),
            )
            RESPIRATORY_RATE -> setOf(
                HealthPermission.getReadPermission(RespiratoryRateRecord::class),
            )
            // Every nutrient here except water maps to the one NutritionRecord permission, so
            // requesting any single nutrient asks for read access to the whole nutrition record
            // type. NUTRITION_WATER uses HydrationRecord instead.
            NUTRITION_SODIUM -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_PROTEIN -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_CARBOHYDRATES -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_FIBRE -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_FAT_TOTAL -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_SUGAR -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_VITAMIN_C -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_VITAMIN_A -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_CALORIES -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            NUTRITION_WATER -> setOf(
                HealthPermission.getReadPermission(HydrationRecord::class),
            )
            NUTRITION_CHOLESTEROL -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class),
            )
            // These four categories have no Health Connect mapping and return an empty set. A
            // request made only of these would contribute nothing to a Health Connect permission
            // request.
            LOCATION, GENDER, DATE_OF_BIRTH, SWIMMING_SUMMARY -> setOf()
        }
    }

    /**
     * Builds Samsung Health SDK permission keys, each pairing a data type name with
     * PermissionType.READ. The grouping differs from the Health Connect mapping: SWIMMING_SUMMARY,
     * GENDER and DATE_OF_BIRTH get keys here, while HEART_RATE_VARIABILITY, VO2MAX and
     * BASAL_ENERGY_BURNED get none.
     */
    fun correspondingSamsungHealthDataPermission(): Set<HealthPermissionManager.PermissionKey> {
        return when(this) {
            // Seven categories share the single exercise key, including CALORIES, which has
            // separate calorie records on the Health Connect side.
            WORKOUT_TYPE, ACTIVITY_SUMMARY, CALORIES, ACTIVE_DURATIONS, EXERCISE_DISTANCE, SWIMMING_SUMMARY, MINDFULNESS -> {
                setOf(HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ))
            }
            // STEPS needs two keys: the step-count type and the daily step trend type.
            STEPS -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ), HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ))
            // Plain and resting heart rate both read the same heart-rate type.
            HEART_RATE, RESTING_HEART_RATE -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ))
            HEIGHT -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.height", HealthPermissionManager.PermissionType.READ))
            WEIGHT -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ))
            FLIGHTS_CLIMBED -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.floors_climbed", HealthPermissionManager.PermissionType.READ))
            BMI -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.height", HealthPermissionManager.PermissionType.READ), HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ))
            // BODY_FAT requests the same height and weight keys as BMI.
            BODY_FAT -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.height", HealthPermissionManager.PermissionType.READ), HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ))
            BLOOD_PRESSURE -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ))
            BLOOD_GLUCOSE -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ))
            BODY_TEMPERATURE -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.body_temperature", HealthPermissionManager.PermissionType.READ))
            // LEAN_BODY_MASS reads the body_muscle type.
            LEAN_BODY_MASS -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.body_muscle", HealthPermissionManager.PermissionType.READ))
            OXYGEN_SATURATION -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ))
            // SLEEP_ANALYSIS needs both the sleep session type and the sleep stage type.
            SLEEP_ANALYSIS -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ),HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ) )
            // RESPIRATORY_RATE uses the same sleep key that SLEEP_ANALYSIS includes.
            RESPIRATORY_RATE -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ))
            NUTRITION_SODIUM, NUTRITION_CARBOHYDRATES, NUTRITION_FIBRE, NUTRITION_FAT_TOTAL, NUTRITION_SUGAR, NUTRITION_VITAMIN_C, NUTRITION_VITAMIN_A, NUTRITION_CALORIES -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ))
            // NUTRITION_PROTEIN adds a separate total_protein key on top of the shared nutrition
            // key. The nutrients in the previous branch need only the nutrition key.
            NUTRITION_PROTEIN -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ),HealthPermissionManager.PermissionKey("com.samsung.health.total_protein", HealthPermissionManager.PermissionType.READ))
            NUTRITION_WATER -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ))
            // Cholesterol reads its own total_cholesterol type in place of the nutrition type.
            NUTRITION_CHOLESTEROL -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.total_cholesterol", HealthPermissionManager.PermissionType.READ))
            // Gender and date of birth both come from the user profile type.
            GENDER, DATE_OF_BIRTH -> setOf(HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ))
            // These four categories return an empty set, so no Samsung Health key is requested for
            // them.
            HEART_RATE_VARIABILITY, VO2MAX, BASAL_ENERGY_BURNED, LOCATION -> setOf()
        }
    }
}
