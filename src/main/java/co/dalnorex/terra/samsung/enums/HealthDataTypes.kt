/*
 * Maps named groups of Samsung Health data to the read permissions each group needs, as a fixed
 * set of HealthPermissionManager.PermissionKey values per enum constant. Each constant builds its
 * set once with setOf when the enum class is initialised, and the set can be read through the
 * permissions property. Every key in every constant uses PermissionType.READ, so no constant
 * grants write access. Every constant includes the user_profile key. ALL holds exactly the union
 * of the keys in the other constants.
 */
package co.dalnorex.terra.samsung.enums

import com.samsung.android.sdk.healthdata.HealthPermissionManager

/**
 * permissions is a read-only Set built by setOf, so entries compare by equality. Code that reads
 * it gets a fixed group of keys and cannot add to it. To change a group's permissions, edit the
 * constant's setOf list here.
 */
enum class HealthDataTypes(val permissions: Set<HealthPermissionManager.PermissionKey>) {
    /**
     * Lists 18 data types, one of each type that appears anywhere in this enum. Checked type by
     * type, this set equals the union of BODY, ACTIVITY, DAILY, NUTRITION, SLEEP and NONE. If a
     * key is added to any of those groups, add it here too, or ALL will stop covering every group.
     * The step_daily_trend entry uses the com.samsung.shealth prefix rather than
     * com.samsung.health. Copy that string exactly when reusing it.
     */
    ALL(
        setOf(
            HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.height", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.body_temperature", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.body_muscle", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.total_protein", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.total_cholesterol", HealthPermissionManager.PermissionType.READ)
        )
    ),
    /**
     * Covers vital-sign and body-measurement types: blood pressure, glucose, temperature, muscle,
     * oxygen saturation, heart rate, height and weight. It also includes user_profile. heart_rate
     * and oxygen_saturation appear in SLEEP as well, so granting either group covers those two
     * types for both.
     */
    BODY(
        setOf(
            HealthPermissionManager.PermissionKey("com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.body_temperature", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.body_muscle", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.height", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.weight", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ)
        )

    ),
    /**
     * ACTIVITY and DAILY share exercise, step_count, heart_rate and user_profile. DAILY has one
     * extra key, step_daily_trend, so ACTIVITY's set is a strict subset of DAILY's.
     */
    ACTIVITY(
        setOf(
            HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ)
        )
    ),
    /**
     * The only group besides ALL that carries the shealth-prefixed step_daily_trend key. Removing
     * it would leave that type reachable only through ALL.
     */
    DAILY(
        setOf(
            HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ)
        )

    ),
    /**
     * Groups the food and intake types: nutrition, total_protein, water_intake and
     * total_cholesterol, plus user_profile. None of these keys appear in any other group except
     * ALL.
     */
    NUTRITION(
        setOf(
            HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.total_protein", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.total_cholesterol", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ)
        )
    ),
    /**
     * Combines sleep_stage and sleep with heart_rate and oxygen_saturation, plus user_profile. The
     * overlap with BODY means these two groups share two measurement types.
     */
    SLEEP(
        setOf(
            HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ),
            HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ)
        )
    ),

    // No Permissions Set except for UserProfile
    NONE(
        setOf(
            HealthPermissionManager.PermissionKey("com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ)
        )
    ),
}
