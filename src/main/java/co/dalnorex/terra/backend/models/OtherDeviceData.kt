/*
 * Holds optional device details as five nullable strings, all null by default.
 */
package co.dalnorex.terra.backend.models

data class OtherDeviceData(
    var software_version: String? = null,
    var manufacturer: String? = null,
    var serial_number: String? = null,
    var name: String? = null,
    var hardware_version: String? = null
)
