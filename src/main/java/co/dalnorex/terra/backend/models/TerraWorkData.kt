/*
 * Holds a nullable work amount in kilojoules, null by default.
 */
package co.dalnorex.terra.backend.models

data class TerraWorkData(
    var work_kilojoules: Double? = null,
)
