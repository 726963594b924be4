/*
 * Holds one heart-rate-variability reading as a decimal value, paired with its timestamp in
 * milliseconds.
 */
package co.dalnorex.terra.healthconnect.models

data class HRVSampleS(
    var hrv: Double, var timestampInMilli: Long
)
