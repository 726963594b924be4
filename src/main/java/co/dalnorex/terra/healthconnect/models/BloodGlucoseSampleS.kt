/*
 * Pairs a nullable millisecond timestamp with a nullable glucose level, compared by value.
 */
package co.dalnorex.terra.healthconnect.models

data class BloodGlucoseSampleS(
  val timestampInMilli: Long?,
  val bloodGlucodeLevel: Double?
)
