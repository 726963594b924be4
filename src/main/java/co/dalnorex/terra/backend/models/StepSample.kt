/*
 * A single step-count reading, with all fields null by default; steps is a Double, not an integer.
 */
package co.dalnorex.terra.backend.models

data class StepSample(
    var steps: Double? = null,
    var timestamp: String? = null,
    var timer_duration_seconds: Double? = null
)
