package co.dalnorex.terra.backend.models

/**
 * Every field defaults to null, so a no-argument instance is valid.
 */
data class TerraPolylineMapData (

    // Summary activity map
    var summary_polyline: String? = null
)
