/*
 * Holds a start time, end time and upload type, each null until set.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyMetaData(
    var start_time: String? = null,
    var end_time: String? = null,
    var upload_type: Long? = null
)
