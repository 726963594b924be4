/*
 * Holds the SDK's shared key strings and its time spans in milliseconds. BASE_URL is a getter, so
 * it reads its system property again on every access instead of only once.
 */
package co.dalnorex.terra

const val TERRA_DEV_ID: String = "co.dalnorex.co.devid"

/**
 * The backend's address; the system property co.dalnorex.terra.base.url points runs and tests at
 * another backend.
 */
val BASE_URL: String
    get() = System.getProperty("co.dalnorex.terra.base.url") ?: "https://api.dalnorex.co/v2"
const val DEVID: String = "co.dalnorex.dev.id"
const val LAST_STEPS_VALUE: String = "co.dalnorex.last.steps.value"
const val LAST_STEPS_UPDATE: String = "co.dalnorex.last.steps.update"
const val LAST_UPDATE: String = "co.dalnorex.last.update"
const val SUBSCRIBED_TYPES: String = "co.dalnorex.subscribed.types.google.fit"
const val HC_CHANGES_TOKEN: String = "co.dalnorex.terra.health.connect.changes.token"
const val HC_CUSTOM_PERMISSIONS: String = "co.dalnorex.googlefit.custom.permissions"
const val ACTIVITY_TIMER: String = "co.dalnorex.activity.timer"
const val SLEEP_TIMER: String = "co.dalnorex.sleep.timer"
const val BODY_TIMER: String = "co.dalnorex.body.timer"
const val DAILY_TIMER: String = "co.dalnorex.daily.timer"
const val NUTRITION_TIMER: String = "co.dalnorex.nutrition.timer"
const val TERRA_ENABLE_FSL_SDK: String = "co.dalnorex.terra.fslsdk"
const val TERRA_FSL_SCAN_FROM_BACKGROUND: String = "co.dalnorex.terra.fslsdkscan"
const val SCHEDULER_ON_KEY: String = "co.dalnorex.scheduler.on"
const val SAMSUNG_SDK_PERMISSIONS: String = "co.dalnorex.samsung.sdk.custom.permissions"

/**
 * All three spans are in milliseconds: 15 * 60 * 1000 gives 900000.
 */
const val FIFTEEN_MINUTES: Long = 15 * 60 * 1000
/**
 * Written as a literal in the same unit: 8 * 60 * 60 * 1000 equals 28800000.
 */
const val EIGHT_HOURS: Long = 28800000
/**
 * 20 * 60 * 1000 gives 1200000 milliseconds.
 */
const val TWENTY_MINUTES: Long = 20 * 60 * 1000
