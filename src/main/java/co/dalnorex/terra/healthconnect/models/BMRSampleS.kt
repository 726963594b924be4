/*
 * Pairs a nullable millisecond timestamp with a nullable bmr value, compared by value.
 */
package co.dalnorex.terra.healthconnect.models

data class BMRSampleS(
  val timestampInMilli: Long?,
  val bmr: Double?
)
