/*
 * Holds one time range of health readings: sets of heart rate, HRV, SpO2, distance and speed
 * samples, plus summary figures for heart rate, energy, distance, steps and more, all mutable so
 * they can be filled in after construction.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.timeZone

/**
 * Only the start and end times are required; tz defaults to the imported timeZone, sample sets
 * start empty, and every summary stays null until set.
 */
data class DailyData(
    var startTimeMilli: Long,
    var endTimeMilli: Long,
    var tz: Int = timeZone,
    var hr: Set<HRSampleS> = emptySet(),
    var hrv: Set<HRVSampleS> = emptySet(),
    var spo2: Set<Spo2SampleS> = emptySet(),
    var distanceSamples: Set<DistanceSampleS> = emptySet(),
    var speedSampleS: Set<SpeedSampleS> = emptySet(),
    var minHr: Long? = null,
    var avgHr: Long? = null,
    var maxHr: Long? = null,
    var restingHr: Long? = null,
    var avgHrv: Double? = null,
    var activityMilliSeconds: Long? = null,
    var activeEnergyBurnt: Double? = null,
    var basalEnergyBurnt: Double? = null,
    var distanceM: Double? = null,
    var elevationGainedM: Double? = null,
    var floorsClimbed: Double? = null,
    var steps: Long? = null,
    var swimStrokes: Long? = null,
    var totalEnergyBurnt: Double? = null
)
