package co.dalnorex.terra.models

import java.time.Instant

/**
 * Generic class to hold a data value
 * @property value Actual value
 * @property timestamp the time when that value was recorded
 */
data class TerraData(
    var value: Double,
    var timestamp: Instant
)
