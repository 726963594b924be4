/*
 * Start and end times are kept as unparsed strings, and every field defaults to null.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepMetaData(
    var end_time: String? = null,
    var start_time: String? = null,
    var upload_type: Int? = null,
)
