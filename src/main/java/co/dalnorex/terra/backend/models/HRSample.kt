/*
 * Pairs a nullable timestamp with a nullable bpm value; both default to null.
 */
package co.dalnorex.terra.backend.models

data class HRSample (
    var timestamp: String? = null,
    var bpm: Double? = null
)
