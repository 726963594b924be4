/*
 * Holds one position fix, with nullable latitude, longitude and timestamp in milliseconds.
 */
package co.dalnorex.terra.healthconnect.models

data class LocationSampleS(
    var latitude: Double?,
    var longitude: Double?,
    var timestampInMilli: Long?
)
