/*
 * Holds a breaths-per-minute value and its timestamp; both are non-null and reassignable.
 */
package co.dalnorex.terra.healthconnect.models

data class BreathSampleS (
    var breathPerMin : Double,
    var timestampInMilli: Long
)
