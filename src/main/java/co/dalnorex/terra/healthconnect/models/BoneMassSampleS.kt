/*
 * Holds one bone-mass value and its timestamp, either of which may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class BoneMassSampleS (
    val timestampInMilli: Long?,
    val boneMass: Double?
)
