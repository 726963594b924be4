/*
 * Holds descriptive metadata for one activity record; every field is optional and can be changed
 * after construction.
 */
package co.dalnorex.terra.backend.models

/**
 * All properties default to null, so an instance can be built with no arguments.
 */
data class TerraActivityMetaData(
    var city: String? = null,
    var type: Int? = null,
    var end_time: String? = null,
    var start_time: String? = null,
    var country: String? = null,
    var name: String? = null,
    var summary_id: String? = null,
    var upload_type: Int? = null,
    var state: String? = null,
)
