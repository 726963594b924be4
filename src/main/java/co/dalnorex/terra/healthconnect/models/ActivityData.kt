package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.timeZone

/**
 * Data class, so equality and hashCode cover every field, including all sample sets. tz defaults
 * to timeZone when each instance is built, and sample sets default to empty, while hr and
 * speed must be given; speed alone may be null.
 */
data class ActivityData(
    var startTimeMilli : Long,
    var tz : Int = timeZone,
    var endTimeMilli : Long,

    var hr : Set<HRSampleS>,
    var hrv: Set<HRVSampleS> = setOf(),
    var activityType : String,
    var location : Set<LocationSampleS> = setOf(),
    var power : Set<PowerSampleS> = setOf(),
    var cadence: Set<CadenceSampleS> = setOf(),
    var oxygenSat : Set<Spo2SampleS> = setOf(),
    var elevation : Set<ElevationSampleS> = setOf(),

    var minHr : Long?,
    var avgHr : Long?,
    var maxHr : Long?,

    var restingHr : Long?,
    var avgHrv : Double?,

    var activityMilliSeconds : Long?,
    var activeEnergyBurnt : Double?,
    var bmrCalories : Double?,

    var distanceM: Double?,
    var avgSpeed :     Double?,
    var minSpeed :     Double?,
    var maxSpeed :     Double?,
    var speed : Set<SpeedSampleS>?,

    var minPace: Double?,
    var avgPace: Double?,
    var maxPace: Double?,

    var elevationGainedM: Double?,
    var floorsClimbed : Double?,

    var steps : Long?,
    var swimStrokes : Long?,

    var totalEnergyBurnt : Double?,
)
