/*
 * Gathers one sleep period's start and end, its per-sample series and its heart-rate summaries
 * into a single record.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.timeZone

/**
 * Default arguments are evaluated on each construction, so tz takes the value of timeZone at that
 * moment; the sample sets start empty and, because they hold data classes, drop value-equal
 * duplicates.
 */
data class SleepData(
    var startTimeInMilli: Long,
    var endTimeInMilli: Long,
    var tz: Int = timeZone,
    var spo2: Set<Spo2SampleS> = setOf(),
    var hr: Set<HRSampleS> = setOf(),
    var hrv: Set<HRVSampleS> = setOf(),
    var sleepSamples: Set<SleepSampleS> = setOf(),
    var avgHr: Long? = null,
    var minHr: Long? = null,
    var maxHr: Long? = null,
    var avgHrv: Double? = null,
    var respiratoryData : Set<BreathSampleS> = setOf()
)
