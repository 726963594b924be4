/*
 * Mutable record holding history and trend integer readings with age, type, serial, state and
 * timestamps; unset defaults are computed when each instance is built.
 */
package co.dalnorex.terra.fsl.models

import java.time.Instant
import java.util.TimeZone

/**
 * timezoneOffset divides rawOffset by 1000, so it is in seconds and excludes daylight saving;
 * UTC+1 gives 3600.
 */
data class FSLDataStructure (
    var history: List<Int>,
    var trend: List<Int>,
    var age: Long,
    var type: String,
    var currentTimestamp: Long = Instant.now().epochSecond,
    var timezoneOffset: Int = TimeZone.getDefault().rawOffset / 1000,
    var timestampOfMostRecentHistoryValue: Long,
    var serial: String = "",
    var state: String = "UNKNOWN"
) {
}
