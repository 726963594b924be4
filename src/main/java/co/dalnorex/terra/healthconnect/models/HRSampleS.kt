/*
 * Holds one heart-rate reading as a whole number, paired with its timestamp in milliseconds.
 */
package co.dalnorex.terra.healthconnect.models

data class HRSampleS(
    var hr: Long, var timestampInMilli: Long
)
