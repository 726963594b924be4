/*
 * Describes a device: its string fields default to null, but other_devices defaults to an empty
 * set.
 */
package co.dalnorex.terra.backend.models

data class TerraDeviceData(
    var software_version: String? = null,
    var manufacturer: String? = null,
    var serial_number: String? = null,
    var name: String? = null,
    var hardware_version: String? = null,
    var other_devices: Set<OtherDeviceData>? = setOf(),
    var activation_timestamp: String? = null
)
