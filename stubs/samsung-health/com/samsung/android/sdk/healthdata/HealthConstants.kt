// Stand-in for the Samsung Health Data SDK's HealthConstants (see SamsungHealthApp.kt): the data
// type names and property names the project reads.
package com.samsung.android.sdk.healthdata

object HealthConstants {
    object HeartRate {
        const val HEALTH_DATA_TYPE = "com.samsung.health.heart_rate"
        const val HEART_RATE = "heart_rate"
        const val START_TIME = "start_time"
        const val TIME_OFFSET = "time_offset"
    }

    object OxygenSaturation {
        const val HEALTH_DATA_TYPE = "com.samsung.health.oxygen_saturation"
        const val SPO2 = "spo2"
        const val START_TIME = "start_time"
        const val TIME_OFFSET = "time_offset"
    }

    object Sleep {
        const val HEALTH_DATA_TYPE = "com.samsung.health.sleep"
        const val START_TIME = "start_time"
        const val END_TIME = "end_time"
        const val TIME_OFFSET = "time_offset"
    }

    object SleepStage {
        const val HEALTH_DATA_TYPE = "com.samsung.health.sleep_stage"
        const val STAGE = "stage"
        const val START_TIME = "start_time"
        const val END_TIME = "end_time"
        const val TIME_OFFSET = "time_offset"
    }
}
