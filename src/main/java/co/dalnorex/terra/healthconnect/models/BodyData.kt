package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.timeZone

/**
 * tz defaults to timeZone evaluated at construction, and each collection defaults to a fresh
 * empty set. Only spo2 is non-nullable; the other sample sets may be null as well as empty. Being
 * Sets, equal samples collapse, since data classes compare by value.
 */
data class BodyData(
  var startTimeInMilli: Long,
  var endTimeInMilli: Long,
  var tz: Int = timeZone,
  var heightInM: Set<HeightSampleS>? = setOf(),
  var weightInKg: Set<WeightSampleS>? = setOf(),
  var bodyFat: Set<BodyFatSampleS>? = setOf(),
  var hrv: Set<HRVSampleS>? = setOf(),
  var hr: Set<HRSampleS>? = setOf(),
  var bmr: Set<BMRSampleS>? = setOf(),
  var spo2: Set<Spo2SampleS> = setOf(),
  var bloodGlucose: Set<BloodGlucoseSampleS>? = setOf(),
  var bloodPressure: Set<BloodPressureSampleS>? = setOf(),
  var bodyTemperature: Set<BodyTemperatureS>? = setOf(),
  var boneMass: Set<BoneMassSampleS>? = setOf(),
  var leanBodyMass: Set<LeanBodySampleS>? = setOf()
)
