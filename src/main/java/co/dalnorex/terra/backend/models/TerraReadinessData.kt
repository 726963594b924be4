package co.dalnorex.terra.backend.models

/**
 * Neither value is range-checked here, so readiness outside 0 to 100 is stored as given.
 */
data class TerraReadinessData (

    // Readiness level from 0 to 100 during the summary period.
    var readiness: Double? = null,
    // Waking users HRV within 1 standard deviation of the baseline.
    var recovery_level: Long? = null
)
