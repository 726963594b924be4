/*
 * Immutable position sample; unset coordinates and accuracy default to 0f.
 */
package co.dalnorex.terra.samsung

data class LocationDataModel(
    val start_time: Long,
    val latitude: Float = 0f,
    val longitude: Float = 0f,
    val altitude: Float = 0f,
    val accuracy: Float = 0f,
)
