/*
 * Holds one MET reading: an optional Double level and a timestamp string.
 */
package co.dalnorex.terra.backend.models

data class METSample(
    var level: Double? = null,
    var timestamp: String? = null,
)
