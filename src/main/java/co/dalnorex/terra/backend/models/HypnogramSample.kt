/*
 * Holds one hypnogram point: an optional timestamp string and integer level.
 */
package co.dalnorex.terra.backend.models

data class HypnogramSample(
    var timestamp: String? = null,
    var level: Int? = null,
)
