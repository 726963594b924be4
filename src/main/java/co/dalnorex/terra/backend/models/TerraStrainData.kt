/*
 * Holds one nullable strain level, which defaults to null.
 */
package co.dalnorex.terra.backend.models

data class TerraStrainData(
    var strain_level: Double? = null
)
