/*
 * Gives the time span a body record covers as optional start and end strings.
 */
package co.dalnorex.terra.backend.models

data class TerraBodyMetaData(
    var start_time: String? = null,
    var end_time: String? = null
)
