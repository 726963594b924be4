/*
 * Pairs a nullable millisecond timestamp with nullable systolic and diastolic values, compared by
 * value.
 */
package co.dalnorex.terra.healthconnect.models

data class BloodPressureSampleS(
  val timestampInMilli: Long?,
  val systolic: Double?,
  val diastolic: Double?
)
