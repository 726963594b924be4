/*
 * Holds actual and planned energy in kilojoules, both nullable and null by default.
 */
package co.dalnorex.terra.backend.models

data class TerraEnergyData (

    var energy_kilojoules: Double? = null,
    var energy_planned_kilojoules: Double? = null

)
