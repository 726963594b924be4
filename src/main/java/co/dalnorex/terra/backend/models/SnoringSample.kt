/*
 * Pairs a nullable duration with a nullable timestamp string, both null by default.
 */
package co.dalnorex.terra.backend.models

data class SnoringSample(
    var duration: Double? = null,
    var timestamp: String? = null
)
