/*
 * A stress level paired with a timestamp string, both null by default.
 */
package co.dalnorex.terra.backend.models

data class StressSample(
    var level: Double? = null,
    var timestamp: String? = null,
)
